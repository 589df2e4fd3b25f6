/*
 * Carries the input and output of the contact handlers: the supplier ids and source entity id to
 * look up, the loaded supplier objects, and linkmanMap. linkmanMap maps each supplier id to its
 * contact fields and is filled by the handlers in place.
 */
package kd.scm.pds.common.suplinkman;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PdsLinkManContext extends ExtPluginContext {

	// 供应商集合（注册/寻源）
	private Set<Long> supplierIds = new HashSet<>();

	// 要获取联系人信息的供应商
	private DynamicObject[] supplierObjs;

	// 供应商ID对应一个联系人map，map有联系人、电话、职务、邮箱、地址等字段。
	private Map<Long, Map<String, String>> linkmanMap = new HashMap<>();

	// 供应商来源单据entityid
	private String supplierEntityId;

	@Override
	public Set<Long> getSupplierIds() {
		return supplierIds;
	}

	@Override
	public void setSupplierIds(Set<Long> supplierIds) {
		this.supplierIds = supplierIds;
	}

	public DynamicObject[] getSupplierObjs() {
		return supplierObjs;
	}

	public void setSupplierObjs(DynamicObject[] supplierObjs) {
		this.supplierObjs = supplierObjs;
	}

	/**
	 * Returns the live map, not a copy; handlers put into it directly and test it to skip
	 * suppliers that already have a contact.
	 */
	public Map<Long, Map<String, String>> getLinkmanMap() {
		return linkmanMap;
	}

	public void setLinkmanMap(Map<Long, Map<String, String>> linkmanMap) {
		this.linkmanMap = linkmanMap;
	}

	public String getSupplierEntityId() {
		return supplierEntityId;
	}

	public void setSupplierEntityId(String supplierEntityId) {
		this.supplierEntityId = supplierEntityId;
	}
}
