/*
 * Carries the state passed to a hook's process call: the form view, the entity id, the bill
 * object, a parameter map and whichever form event arguments the caller sets. A hook reports back
 * in two ways, the success flag and an accumulating message, so the caller should read both after
 * process returns. Every field is a plain get/set pair except message, whose setters append to
 * earlier text instead of overwriting it.
 */
package kd.scm.pds.common.question;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.sdk.annotation.SdkPublic;

/**
 * 上下文
 *
 */
@SdkPublic
public class PdsQuestionContext {
	
	private IFormView view;
	private String entityId;
	private DynamicObject billObj;
	private Map<String, Object> paramMap;
	private StringBuilder message;
	/**
	 * Starts as true, so a context counts as successful unless some hook sets it to false.
	 */
	private boolean isSucced = true;
	
	private BeforeF7SelectEvent beforeF7Evt;
	/** 字段属性变更事件－－ */
	private PropertyChangedArgs proChgArgs;
	
	private BeforeDoOperationEventArgs beforeOpArgs;
	
	private AfterDoOperationEventArgs afterOpArgs;
	
	private String origin;						// 方法来源
	
	public IFormView getView() {
		return view;
	}
	public void setView(IFormView view) {
		this.view = view;
	}
	public String getEntityId() {
		return entityId;
	}
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	public DynamicObject getBillObj() {
		return billObj;
	}
	public void setBillObj(DynamicObject billObj) {
		this.billObj = billObj;
	}
	public StringBuilder getMessage() {
		return message;
	}
	public void setMessage(String message) {
		// If "a" is already stored, adding "b" yields "a\nb". A null or empty builder is replaced
		// outright, so the text never starts with a newline.
		if(this.message == null || this.message.length() == 0){
			this.message = new StringBuilder(message);
		}else {
			this.message.append('\n').append(message);
		}
	}
	public void setMessage(StringBuilder message) {
		// When nothing is stored yet, the caller's builder is kept as the same object, so later
		// appends here also change the caller's builder. Otherwise its text is appended after a
		// newline.
		if(this.message == null || this.message.length() == 0){
			this.message = message;
		}else {
			this.message.append('\n').append(message);
		}
	}
	public boolean isSucced() {
		return isSucced;
	}
	public void setSucced(boolean isSucced) {
		this.isSucced = isSucced;
	}
	public Map<String, Object> getParamMap() {
		return paramMap;
	}
	public void setParamMap(Map<String, Object> paramMap) {
		this.paramMap = paramMap;
	}
	public BeforeF7SelectEvent getBeforeF7Evt() {
		return beforeF7Evt;
	}
	public void setBeforeF7Evt(BeforeF7SelectEvent beforeF7Evt) {
		this.beforeF7Evt = beforeF7Evt;
	}

	public PropertyChangedArgs getProChgArgs() {
		return proChgArgs;
	}
	public void setProChgArgs(PropertyChangedArgs proChgArgs) {
		this.proChgArgs = proChgArgs;
	}
	public BeforeDoOperationEventArgs getBeforeOpArgs() {
		return beforeOpArgs;
	}
	public void setBeforeOpArgs(BeforeDoOperationEventArgs beforeOpArgs) {
		this.beforeOpArgs = beforeOpArgs;
	}
	public AfterDoOperationEventArgs getAfterOpArgs() {
		return afterOpArgs;
	}
	public void setAfterOpArgs(AfterDoOperationEventArgs afterOpArgs) {
		this.afterOpArgs = afterOpArgs;
	}
	public String getOrigin() {
		return origin;
	}
	public void setOrigin(String origin) {
		this.origin = origin;
	}

}
