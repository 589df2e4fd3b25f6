/*
 * Carries the inputs for expanding one notice template fragment: the template text, the current
 * entity key, the bill or entry row, and whether that row is an entry. Every setter except
 * setIsEntry returns this, so calls chain, e.g. new
 * PdsNoticeContentContext().setContentTpl(t).setBillObj(o). setIsEntry returns void and cannot
 * continue a chain.
 */
package kd.scm.pds.common.noticetpl.context;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

/**
 * Holds one template fragment and the bill or entry row it is filled from. Every field starts
 * null (false) until it is set.
 */
@SdkPublic
public class PdsNoticeContentContext implements Serializable {

	private static final long serialVersionUID = 1L;
	// 模板内容
	private String contentTpl;
	// 当前实体标识
	private String currEntityKey;
	// 单据或分录行
	private DynamicObject billObj;
	// 是否分录
	private boolean isEntry;

	public String getContentTpl() {
		return contentTpl;
	}

	public PdsNoticeContentContext setContentTpl(String contentTpl) {
		this.contentTpl = contentTpl;
		return this;
	}

	public String getCurrEntityKey() {
		return currEntityKey;
	}

	public PdsNoticeContentContext setCurrEntityKey(String currEntityKey) {
		this.currEntityKey = currEntityKey;
		return this;
	}

	public DynamicObject getBillObj() {
		return billObj;
	}

	public PdsNoticeContentContext setBillObj(DynamicObject billObj) {
		this.billObj = billObj;
		return this;
	}

	public boolean isEntry() {
		return isEntry;
	}

	public void setIsEntry(boolean isEntry) {
		this.isEntry = isEntry;
	}
}
