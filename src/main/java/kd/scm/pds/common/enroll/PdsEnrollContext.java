/*
 * Mutable state passed through the enroll and publish handlers. PdsEnrollFacade fills in the bill,
 * project and supplier ids, the selected suppliers and the operation, and handlers fill the rest.
 * Outcome is reported through isSucced, which starts true, and a message builder that accumulates
 * text.
 */
package kd.scm.pds.common.enroll;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * 〈报名发标上下文〉
 *
 */
@SdkPublic
public class PdsEnrollContext {
	
	/**
	 * 供应商报名单对象
	 */
	private DynamicObject billObj;
	
	/**
	 * 项目对象
	 */
	private DynamicObject projectObj;

	/**
	 * 项目id
	 */
	private long projectId;
	
	/**
	 * 供应商id
	 */
	private long supplierId;

	/**
	 * 标段分录集合
	 */
	private DynamicObjectCollection packageObjs;
	
	/**
	 * 报名方式
	 */
	private String manageType;
	
	/**
	 * 返回提示语
	 */
	private StringBuilder message;
	
	/**
	 * 是否报名成功
	 */
	private boolean isSucced = true;
	
	/**
	 * 是否自动发标
	 */
	private boolean isAutoPublish = false;
	
	/**
	 * 供应商集合
	 */
	private List<DynamicObject> enrollSupplierList;
	
	/**
	 * 选择的供应商集合
	 */
	private List<DynamicObject> selectSupplierList;
	
	/**
	 * 选择的操作参数
	 */
	private String opertion;

	public DynamicObject getBillObj() {
		return billObj;
	}

	public void setBillObj(DynamicObject billObj) {
		this.billObj = billObj;
	}

	public DynamicObject getProjectObj() {
		return projectObj;
	}

	public void setProjectObj(DynamicObject projectObj) {
		this.projectObj = projectObj;
	}

	public long getProjectId() {
		return projectId;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public long getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(long supplierId) {
		this.supplierId = supplierId;
	}

	public DynamicObjectCollection getPackageObjs() {
		return packageObjs;
	}

	public void setPackageObjs(DynamicObjectCollection packageObjs) {
		this.packageObjs = packageObjs;
	}

	public String getManageType() {
		return manageType;
	}

	public void setManageType(String manageType) {
		this.manageType = manageType;
	}

	/**
	 * Returns null until a non-null message has been set.
	 */
	public StringBuilder getMessage() {
		return message;
	}

	/**
	 * A null message is ignored. The first message, or one arriving while the builder is empty,
	 * starts a new builder, and later ones are joined with ';'. Example: "A" then "B" gives "A;B".
	 */
	public void setMessage(String message) {
		if (null == message) {
			return;
		}
		if (null == this.message || this.message.length() == 0) {
			this.message = new StringBuilder(message);
			return;
		}
		this.message.append(';').append(message);
	}

	public boolean isSucced() {
		return isSucced;
	}

	/**
	 * enrollHandle checks this flag before each handler, so setting it false skips the remaining
	 * handlers.
	 */
	public void setSucced(boolean isSucced) {
		this.isSucced = isSucced;
	}

	public boolean isAutoPublish() {
		return isAutoPublish;
	}

	/**
	 * Starts false.
	 */
	public void setAutoPublish(boolean isAutoPublish) {
		this.isAutoPublish = isAutoPublish;
	}

	public List<DynamicObject> getEnrollSupplierList() {
		return enrollSupplierList;
	}

	public void setEnrollSupplierList(List<DynamicObject> enrollSupplierList) {
		this.enrollSupplierList = enrollSupplierList;
	}

	public List<DynamicObject> getSelectSupplierList() {
		return selectSupplierList;
	}

	public void setSelectSupplierList(List<DynamicObject> selectSupplierList) {
		this.selectSupplierList = selectSupplierList;
	}

	public String getOperation() {
		return opertion;
	}

	/**
	 * Holds the operation passed to PdsEnrollFacade.batchPublish.
	 */
	public void setOperation(String opertion) {
		this.opertion = opertion;
	}
	
}
