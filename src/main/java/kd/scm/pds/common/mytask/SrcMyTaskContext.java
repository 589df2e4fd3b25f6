package kd.scm.pds.common.mytask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

/**
 * 待办任务上下文
 */
@SdkPublic
public class SrcMyTaskContext {
	
	private IFormView currView;
	private long projectId;
	private String compkey;
	/**
	 * Defaults to false, so verification reads as failed until a verifier explicitly sets it true.
	 */
	private boolean isVerifyOk = false;
	/**
	 * Defaults to true, the opposite of isVerifyOk: handling reads as successful unless a handler
	 * sets it false.
	 */
	private boolean isHandleOk = true;
	private boolean isShowMessage = true;
	private Set<Long> selectIds;//选中的单据id内码
	private Set<Long> handleIds;
	private String verifyMessage;
	private String handleMessage;
	private long userId;
	private String userName;
	private String description;
	private boolean isnobenifit;
	/**
	 * Starts as an empty set so handlers can add task types at once; the id and type sets below
	 * stay null until a setter is called.
	 */
	private Set<String> todoTaskSet = new HashSet<String>();//存储待办任务类型
	
	private DynamicObject myTaskObj;
	private Set<String> baseTypeSet;
	private Set<Long> projectIds;
	private Set<Long> packageIds;
	private Set<Long> supplierIds;
	private Set<String> openTypes;
	private String encryptCode;
	List<DynamicObject> newMyTaskList = new ArrayList<DynamicObject>();
	
	public IFormView getCurrView() {
		return currView;
	}

	public void setCurrView(IFormView currView) {
		this.currView = currView;
	}

	public long getProjectId() {
		return projectId;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public String getCompkey() {
		return compkey;
	}

	public void setCompkey(String compkey) {
		this.compkey = compkey;
	}

	public boolean isVerifyOk() {
		return isVerifyOk;
	}

	public void setVerifyOk(boolean isVerifyOk) {
		this.isVerifyOk = isVerifyOk;
	}
	
	public boolean isHandleOk() {
		return isHandleOk;
	}

	public void setHandleOk(boolean isHandleOk) {
		this.isHandleOk = isHandleOk;
	}

	public boolean isShowMessage() {
		return isShowMessage;
	}

	public void setShowMessage(boolean isShowMessage) {
		this.isShowMessage = isShowMessage;
	}

	public Set<Long> getSelectIds() {
		return selectIds;
	}

	public void setSelectIds(Set<Long> selectIds) {
		this.selectIds = selectIds;
	}

	public Set<Long> getHandleIds() {
		return handleIds;
	}

	public void setHandleIds(Set<Long> handleIds) {
		this.handleIds = handleIds;
	}
	
	public String getVerifyMessage() {
		return verifyMessage;
	}

	/**
	 * Accumulates instead of replacing once a non-blank message is stored, and adds no separator:
	 * "A" then "B" gives "AB". A current value that is null, empty or only whitespace is
	 * overwritten, so whitespace-only text is dropped, and this setter cannot clear a message.
	 */
	public void setVerifyMessage(String verifyMessage) {
		if (StringUtils.isBlank(this.verifyMessage)) {
			this.verifyMessage = verifyMessage;
		} else {
			this.verifyMessage = this.verifyMessage + verifyMessage;
		}

	}
	
	public String getHandleMessage() {
		return handleMessage;
	}

	/**
	 * Same accumulation rule as setVerifyMessage, tracked separately for handling results.
	 */
	public void setHandleMessage(String handleMessage) {
		if (StringUtils.isBlank(this.handleMessage)) {
			this.handleMessage = handleMessage;
		} else {
			this.handleMessage = this.handleMessage + handleMessage;
		}
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isIsnobenifit() {
		return isnobenifit;
	}

	public void setIsnobenifit(boolean isnobenifit) {
		this.isnobenifit = isnobenifit;
	}
	
	public List<DynamicObject> getNewMyTaskList() {
		return newMyTaskList;
	}

	/**
	 * Replaces the initial empty list with the given reference; a null argument makes
	 * getNewMyTaskList return null.
	 */
	public void setNewMyTaskList(List<DynamicObject> newMyTaskList) {
		this.newMyTaskList = newMyTaskList;
	}


	public Set<String> getTodoTaskSet() {
		return todoTaskSet;
	}

	/**
	 * Likewise replaces the default empty set with the given reference, null included.
	 */
	public void setTodoTaskSet(Set<String> todoTaskSet) {
		this.todoTaskSet = todoTaskSet;
	}

	public DynamicObject getMyTaskObj() {
		return myTaskObj;
	}

	public void setMyTaskObj(DynamicObject myTaskObj) {
		this.myTaskObj = myTaskObj;
	}

	public Set<String> getBaseTypeSet() {
		return baseTypeSet;
	}

	public void setBaseTypeSet(Set<String> baseTypeSet) {
		this.baseTypeSet = baseTypeSet;
	}

	public Set<Long> getProjectIds() {
		return projectIds;
	}

	public void setProjectIds(Set<Long> projectIds) {
		this.projectIds = projectIds;
	}

	public Set<Long> getPackageIds() {
		return packageIds;
	}

	public void setPackageIds(Set<Long> packageIds) {
		this.packageIds = packageIds;
	}

	public Set<Long> getSupplierIds() {
		return supplierIds;
	}

	public void setSupplierIds(Set<Long> supplierIds) {
		this.supplierIds = supplierIds;
	}

	public Set<String> getOpenTypes() {
		return openTypes;
	}

	public void setOpenTypes(Set<String> openTypes) {
		this.openTypes = openTypes;
	}

	public String getEncryptCode() {
		return encryptCode;
	}

	public void setEncryptCode(String encryptCode) {
		this.encryptCode = encryptCode;
	}

	
}
