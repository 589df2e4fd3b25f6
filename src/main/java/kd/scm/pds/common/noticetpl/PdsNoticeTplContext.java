/*
 * Holds a notice template record and the business bill a notice is built for, and works out
 * template-based values when they are asked for. getEntityKey and getContentTplPlugin re-read the
 * template on every call only when its type is "pds_noticetpl"; for any other type they return
 * what a setter stored. getCompEntityKey re-reads the template every time. The template content is
 * read from the database once and kept. Content and custom-data handlers and a parameter map are
 * carried along so callers can reach them.
 */
package kd.scm.pds.common.noticetpl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PdsNoticeTplContext {
	
	/**
	 * Every template-based getter needs this set; the key and plugin getters throw KDBizException
	 * while it is null.
	 */
	DynamicObject noticeTpl;

	private String entityKey;
	private String compEntityKey;
	private String contentTpl;
	private String contentTplPlugin;
	
	DynamicObject billObj;
	
	IPdsNoticeContentHandle contentHandle;
	
	IPdsNoticeCustomDataHandle customDataHandle;
	
	private Map<String, Object> paramMap;
	
	public PdsNoticeTplContext() {
	}

	public PdsNoticeTplContext(DynamicObject noticeTpl, DynamicObject billObj) {
		super();
		this.noticeTpl = noticeTpl;
		this.billObj = billObj;
	}
	
	public PdsNoticeTplContext(DynamicObject noticeTpl, DynamicObject billObj, Map<String, Object> paramMap) {
		super();
		this.noticeTpl = noticeTpl;
		this.billObj = billObj;
		this.paramMap = paramMap;
	}

	public DynamicObject getNoticeTpl() {
		return noticeTpl;
	}

	public PdsNoticeTplContext setNoticeTpl(DynamicObject noticeTpl) {
		this.noticeTpl = noticeTpl;
		return this;
	}

	public DynamicObject getBillObj() {
		return billObj;
	}

	public PdsNoticeTplContext setBillObj(DynamicObject billObj) {
		this.billObj = billObj;
		return this;
	}

	// 从通知模版获取，邮件业务对象键值
	public String getEntityKey() {
		if(this.noticeTpl==null) {
			throw new KDBizException("noticeTpl is null.");
		}
		// For other template types the template is not read, so the value from setEntityKey, or
		// null, comes back.
		if("pds_noticetpl".equals(this.noticeTpl.getDynamicObjectType().getName())) {
			entityKey =  this.noticeTpl.getString("bizobject.number");
		}
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}
	
	// 从通知模版获取，关联邮件业务对象键值
	public String getCompEntityKey() {
		if(this.noticeTpl==null) {
			throw new KDBizException("noticeTpl is null.");
		}
		// This getter has no type check, so any value stored earlier is overwritten from the
		// template on every call.
		compEntityKey = this.noticeTpl.getString("compbizobject.number");
		return compEntityKey;
	}

	// 邮件内容实现类
	public String getContentTplPlugin(){
		if(this.noticeTpl==null) {
			throw new KDBizException("noticeTpl is null.");
		}
		if("pds_noticetpl".equals(this.noticeTpl.getDynamicObjectType().getName())) {
			contentTplPlugin = this.noticeTpl.getString("noticecontentplugin");
		}
		return contentTplPlugin;
	}
	
	/**
	 * The query runs only while the field is null, so a value from setContentTpl, even an empty
	 * string, stops it. It loads the record of the template's own entity type by primary key and
	 * keeps content_tag. noticeTpl must already be set.
	 */
	public String getContentTpl() {
		if(this.contentTpl==null) {
			QFilter contentFilter = new QFilter("id", "=", this.noticeTpl.getPkValue());
			DynamicObject noticeQOBj = QueryServiceHelper.queryOne(this.noticeTpl.getDynamicObjectType().getName(), "id,content,content_tag", contentFilter.toArray());
			contentTpl = noticeQOBj.getString("content_tag");
		}
		return contentTpl;
	}

	public IPdsNoticeContentHandle getContentHandle() {
		return contentHandle;
	}

	public void setContentHandle(IPdsNoticeContentHandle contentHandle) {
		this.contentHandle = contentHandle;
	}

	public IPdsNoticeCustomDataHandle getCustomDataHandle() {
		return customDataHandle;
	}

	public void setCustomDataHandle(IPdsNoticeCustomDataHandle customDataHandle) {
		this.customDataHandle = customDataHandle;
	}

	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, Object> paramMap) {
		this.paramMap = paramMap;
	}

	public void setContentTpl(String contentTpl) {
		this.contentTpl = contentTpl;
	}

	public void setContentTplPlugin(String contentTplPlugin) {
		this.contentTplPlugin = contentTplPlugin;
	}
	
}
