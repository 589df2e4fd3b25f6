/*
 * Finds document templates (pds_doctpl), limited to enabled ones, by business node number or
 * business object, sending type and, in one overload, letter type. When a message context is
 * supplied, getTplScopeFilter narrows the query to the project's source type, source flow and
 * purchasing org. The list queries sort default templates first, then the most recently updated,
 * then by number, and return the first hit or null.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.message.PdsMessageContext;

public class PdsDocTplUtil {

	/**
	 * Requires the default flag and selects only the id.
	 */
	public static DynamicObject getDocTpl(String nodeNumber, String sendTypeNumber) {
		String selectFields = "id";
		QFilter filter = new QFilter("isdefault", QCP.equals, "1");
		filter.and("biznode.number", QCP.equals, nodeNumber);
		filter.and("sendtype.number", QCP.equals, sendTypeNumber);
		filter.and("enable", QCP.equals, "1");
		DynamicObject sendType = BusinessDataServiceHelper.loadSingle("pds_doctpl",
				selectFields, new QFilter[] { filter });
		return sendType;
	}

	public static DynamicObject getDocTpl(PdsMessageContext context, String bizobject, String sendTypeNumber, String letterType) {
		String selectFields = "id,content";
		QFilter filter = new QFilter("biznode.bizobject", QCP.equals, bizobject);
		filter.and("sendtype.number", QCP.equals, sendTypeNumber);
		filter.and("letterstype", QCP.equals, letterType);
		filter.and("enable", QCP.equals, "1");
		// Without a context no scope filter is added; with one, a bill lacking a "project" value
		// also adds none.
		QFilter scopeFilter = null == context ? null :
				getTplScopeFilter(context.getBillObj().getDynamicObject("project"));
		if(null != scopeFilter) {
			filter.and(scopeFilter);
		}
		BizLog.log("filter:" + filter.toString());
		// Default templates win, then the newest "lastupdatetime", with number as the tie-breaker.
		String orderBy = "isdefault desc, lastupdatetime desc, number";
		DynamicObject[] docTplObjs  = BusinessDataServiceHelper.load("pds_doctpl",
				selectFields, new QFilter[] { filter }, orderBy);
		BizLog.log("docTplObjs size:" + docTplObjs.length);
		return docTplObjs.length > 0? docTplObjs[0]: null;
	}
	
	/**
	 * Calls the context overload with null, so the result is not narrowed to any project.
	 */
	public static DynamicObject getDocTpl(String bizobject, String sendTypeNumber, String letterType) {
		return getDocTpl(null, bizobject, sendTypeNumber, letterType);
	}
	
	/**
	 * Because the filter already requires isdefault = 1, the ordering effectively picks the most
	 * recently updated default template.
	 */
	public static DynamicObject getDocTplByBizobject(String bizobject, String sendTypeNumber) {
		String selectFields = "id";
		QFilter filter = new QFilter("isdefault", QCP.equals, "1");
		filter.and("biznode.bizobject", QCP.equals, bizobject);
		filter.and("sendtype.number", QCP.equals, sendTypeNumber);
		filter.and("enable", QCP.equals, "1");
		String orderBy = "isdefault desc, lastupdatetime desc, number";
		DynamicObject[] docTplObjs  = BusinessDataServiceHelper.load("pds_doctpl",
				selectFields, new QFilter[] { filter }, orderBy);
		return null == docTplObjs || docTplObjs.length == 0? null: docTplObjs[0];
	}
	
	/**
	 * Each of the three dimensions adds a condition only when ExtFilterUtils returns one, and the
	 * conditions are combined with AND; null means no restriction. The project's "org" is matched
	 * against the template's "purorg" field.
	 */
	public static QFilter getTplScopeFilter(DynamicObject projectObj) {
		if(null == projectObj) {
			return null;
		}
		QFilter qfilter = null;
		long sourceTypeId = projectObj.getLong("sourcetype.id");
		QFilter sourceTypeFilter = ExtFilterUtils.getMultiBaseDataFilter("sourcetype", sourceTypeId);
		if(null != sourceTypeFilter) {
			qfilter = null == qfilter? sourceTypeFilter: qfilter.and(sourceTypeFilter);
		}
		long sourceFlowId = projectObj.getLong("srctype.id");
		QFilter sourceFlowFilter = ExtFilterUtils.getMultiBaseDataFilter("srctype", sourceFlowId);
		if(null != sourceFlowFilter) {
			qfilter = null == qfilter? sourceFlowFilter: qfilter.and(sourceFlowFilter);
		}
		long purOrgId = projectObj.getLong("org.id");
		QFilter purOrgFilter = ExtFilterUtils.getMultiBaseDataFilter("purorg", purOrgId);
		if(null != purOrgFilter) {
			qfilter = null == qfilter? purOrgFilter: qfilter.and(purOrgFilter);
		}
		return qfilter;
	}
}
