/*
 * Mutable state shared by one message flow: each PdsMessageFacade method may store its arguments
 * here and then hand the same instance to every handler in turn. Later handlers therefore see what
 * earlier ones wrote. The caller creates the context and reuses it across facade calls, so fields
 * keep their last values until overwritten. Getters return the held objects themselves, so changes
 * made through them are seen by every handler.
 */
package kd.scm.pds.common.message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.sdk.annotation.SdkPublic;

/**
 * 信函内容相关页面 所需参数
 *
 */
@SdkPublic
public class PdsMessageContext {

	/**
	 * May be null. IPdsMessageVerify.showErrMsg checks for that before showing a tip, so
	 * verification also runs without a form.
	 */
	private IFormView view;

	private DynamicObject billObj;

	private DynamicObject supplierObj;

	private DynamicObject vieRuleObj;

	private DynamicObject row;
	// 一些交互操作接口  参数不同
	private PropertyChangedArgs propertyArgs;
	
	private BeforeF7SelectEvent beforef7evt;

	private AfterDoOperationEventArgs afterDoOperationArgs;
	
	private AfterOperationArgs afterOperationArgs;

	// 获取入参接口
	private Map<String, Object> paramMap = new HashMap<String, Object>();

	/**
	 * Keyed by Long ids. It is null until updateLettersSupMap or setLettersEntryValue stores one,
	 * unlike the sets below, which start empty.
	 */
	private Map<Long, Map<String, Object>> lettersSupMap;

	/**
	 * Set only by buildTreeData and null before that call.
	 */
	private Map<String, List<String>> lettersType_pageIdList;

	/**
	 * Set by setParamMap together with row and paramMap.
	 */
	private String[] types;

	private String bizType;

	/**
	 * Overwritten by updateLettersSupMap, setTplValue and verifySendTypeTpl, so it holds whichever
	 * of these ran last.
	 */
	private String sendType;

	/**
	 * Written by updateLettersSupMap and by verifySendTypeTpl, where its argument is named
	 * letterType.
	 */
	private String lettersType;

	private String opKey;
	
	/**
	 * Written by treeNodeClick before its handlers run.
	 */
	private String treeNodeId;
	
	/**
	 * Written by rebuidContent together with paramMap and supplierObj.
	 */
	private String rebuidContent;
	
	private String copyPeopleEmails;
	
	/**
	 * Starts true, and verifySendType and verifySendTypeTpl reset it to true before their handlers
	 * run. A failure from an earlier verification therefore does not carry into the next one.
	 */
	private boolean verifyOk = true;
	
	/**
	 * showErrMsg writes it, but the verify methods reset only verifyOk. Read it only when verifyOk
	 * is false, since it may still hold text from an earlier failure.
	 */
	private String message;
	
	private boolean onlyShowWinDetail;
	
	/**
	 * These three sets start empty rather than null, so handlers can add ids without creating the
	 * set first. Their setters can still replace them with any set, including null.
	 */
	private Set<Object> supplierIdsSet = new HashSet<>();
	
	private Set<Object> updateSupplierIdsSet = new HashSet<>();
	
	private Set<Object> allSupplierIdsSet = new HashSet<>();

	private String srcBillType;

	/**
	 * A primitive long, so it reads 0 when never set.
	 */
	private long srcBillId;

	private DynamicObject srcBillObj;

	private DynamicObject projectObj;

	/**
	 * Starts empty. No facade method fills it, so handlers populate it themselves.
	 */
	private Map<String, String> lettersType_sendTypesMap = new HashMap<>();

	/**
	 * Starts empty. It is a string-keyed map of template objects that no facade method fills.
	 */
	private Map<String, DynamicObject> lettersTypeSendType_tplObjMap = new HashMap<>();

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public DynamicObject getBillObj() {
		return billObj;
	}

	public void setBillObj(DynamicObject billObj) {
		this.billObj = billObj;
	}

	public DynamicObject getSupplierObj() {
		return supplierObj;
	}

	public void setSupplierObj(DynamicObject supplierObj) {
		this.supplierObj = supplierObj;
	}

	public DynamicObject getVieRuleObj() {
		return vieRuleObj;
	}

	public void setVieRuleObj(DynamicObject vieRuleObj) {
		this.vieRuleObj = vieRuleObj;
	}

	public DynamicObject getRow() {
		return row;
	}

	public void setRow(DynamicObject row) {
		this.row = row;
	}

	public PropertyChangedArgs getPropertyArgs() {
		return propertyArgs;
	}

	public void setPropertyArgs(PropertyChangedArgs propertyArgs) {
		this.propertyArgs = propertyArgs;
	}

	public BeforeF7SelectEvent getBeforef7evt() {
		return beforef7evt;
	}

	public void setBeforef7evt(BeforeF7SelectEvent beforef7evt) {
		this.beforef7evt = beforef7evt;
	}

	public AfterDoOperationEventArgs getAfterDoOperationArgs() {
		return afterDoOperationArgs;
	}

	public void setAfterDoOperationArgs(AfterDoOperationEventArgs afterDoOperationArgs) {
		this.afterDoOperationArgs = afterDoOperationArgs;
	}

	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	/**
	 * Stores the caller's map reference. When the facade calls this, handler writes through
	 * getParamMap appear in the caller's own map after return.
	 */
	public void setParamMap(Map<String, Object> paramMap) {
		this.paramMap = paramMap;
	}

	public Map<Long, Map<String, Object>> getLettersSupMap() {
		return lettersSupMap;
	}

	public void setLettersSupMap(Map<Long, Map<String, Object>> lettersSupMap) {
		this.lettersSupMap = lettersSupMap;
	}

	public Map<String, List<String>> getLettersType_pageIdList() {
		return lettersType_pageIdList;
	}

	public void setLettersType_pageIdList(Map<String, List<String>> lettersType_pageIdList) {
		this.lettersType_pageIdList = lettersType_pageIdList;
	}

	public String[] getTypes() {
		return types;
	}

	public void setTypes(String[] types) {
		this.types = types;
	}

	public String getBizType() {
		return bizType;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}

	public String getSendType() {
		return sendType;
	}

	public void setSendType(String sendType) {
		this.sendType = sendType;
	}

	public String getLettersType() {
		return lettersType;
	}

	public void setLettersType(String lettersType) {
		this.lettersType = lettersType;
	}

	public String getOpKey() {
		return opKey;
	}

	public void setOpKey(String opKey) {
		this.opKey = opKey;
	}

	public String getTreeNodeId() {
		return treeNodeId;
	}

	public void setTreeNodeId(String treeNodeId) {
		this.treeNodeId = treeNodeId;
	}

	public String getRebuidContent() {
		return rebuidContent;
	}

	public void setRebuidContent(String rebuidContent) {
		this.rebuidContent = rebuidContent;
	}

	public String getCopyPeopleEmails() {
		return copyPeopleEmails;
	}

	public void setCopyPeopleEmails(String copyPeopleEmails) {
		this.copyPeopleEmails = copyPeopleEmails;
	}

	public boolean isVerifyOk() {
		return verifyOk;
	}

	public void setVerifyOk(boolean verifyOk) {
		this.verifyOk = verifyOk;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	
	/**
	 * Returns the live set, so ids added here are visible to every later handler and to the
	 * caller.
	 */
	public Set<Object> getSupplierIdsSet() {
		return supplierIdsSet;
	}

	public void setSupplierIdsSet(Set<Object> supplierIdsSet) {
		this.supplierIdsSet = supplierIdsSet;
	}

	
	public Set<Object> getUpdateSupplierIdsSet() {
		return updateSupplierIdsSet;
	}

	public void setUpdateSupplierIdsSet(Set<Object> updateSupplierIdsSet) {
		this.updateSupplierIdsSet = updateSupplierIdsSet;
	}

	
	public Set<Object> getAllSupplierIdsSet() {
		return allSupplierIdsSet;
	}

	public void setAllSupplierIdsSet(Set<Object> allSupplierIdsSet) {
		this.allSupplierIdsSet = allSupplierIdsSet;
	}

	public AfterOperationArgs getAfterOperationArgs() {
		return afterOperationArgs;
	}

	public void setAfterOperationArgs(AfterOperationArgs afterOperationArgs) {
		this.afterOperationArgs = afterOperationArgs;
	}

	public boolean isOnlyShowWinDetail() {
		return onlyShowWinDetail;
	}

	public void setOnlyShowWinDetail(boolean onlyShowWinDetail) {
		this.onlyShowWinDetail = onlyShowWinDetail;
	}

	public String getSrcBillType() {
		return srcBillType;
	}

	public void setSrcBillType(String srcBillType) {
		this.srcBillType = srcBillType;
	}

	/**
	 * Returns 0 when no source bill id was set.
	 */
	public long getSrcBillId() {
		return srcBillId;
	}

	public void setSrcBillId(long srcBillId) {
		this.srcBillId = srcBillId;
	}

	public DynamicObject getSrcBillObj() {
		return srcBillObj;
	}

	public void setSrcBillObj(DynamicObject srcBillObj) {
		this.srcBillObj = srcBillObj;
	}

	public DynamicObject getProjectObj() {
		return projectObj;
	}

	public void setProjectObj(DynamicObject projectObj) {
		this.projectObj = projectObj;
	}

	public Map<String, String> getLettersType_sendTypesMap() {
		return lettersType_sendTypesMap;
	}

	public void setLettersType_sendTypesMap(Map<String, String> lettersType_sendTypesMap) {
		this.lettersType_sendTypesMap = lettersType_sendTypesMap;
	}

	public Map<String, DynamicObject> getLettersTypeSendType_tplObjMap() {
		return lettersTypeSendType_tplObjMap;
	}

	public void setLettersTypeSendType_tplObjMap(
			Map<String, DynamicObject> lettersTypeSendType_tplObjMap) {
		this.lettersTypeSendType_tplObjMap = lettersTypeSendType_tplObjMap;
	}
}
