/*
 * Serializable holder for the data a custom-data handler supplies to a notice: the entity and
 * entry keys, header values, table rows, the template text, and the template context they came
 * from. Every setter except setCustomTableData returns this, so calls can be chained.
 * setCustomTableData returns nothing and needs its own statement.
 */
package kd.scm.pds.common.noticetpl.context;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.scm.pds.common.noticetpl.PdsNoticeTplContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PdsNoticeCustomDataContext implements Serializable {

	private static final long serialVersionUID = 1L;
	private PdsNoticeTplContext noticeTplContext;
	private String entityKey;
	private String entryKey;
	/**
	 * One set of string pairs for the notice header.
	 */
	private Map<String, String> customHeadData;
	
	/**
	 * Table rows in list order, one string map per row.
	 */
	private List<Map<String,String>> customTableData;
	
	private String noticeTplStr;
	
	public PdsNoticeTplContext getNoticeTplContext() {
		return noticeTplContext;
	}

	public PdsNoticeCustomDataContext setNoticeTplContext(PdsNoticeTplContext noticeTplContext) {
		this.noticeTplContext = noticeTplContext;
		return this;
	}
	
	public String getEntityKey() {
		return entityKey;
	}

	public PdsNoticeCustomDataContext setEntityKey(String entityKey) {
		this.entityKey = entityKey;
		return this;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public PdsNoticeCustomDataContext setEntryKey(String entryKey) {
		this.entryKey = entryKey;
		return this;
	}

	public Map<String, String> getCustomHeadData() {
		return customHeadData;
	}

	public PdsNoticeCustomDataContext setCustomHeadData(Map<String, String> customHeadData) {
		this.customHeadData = customHeadData;
		return this;
	}

	public List<Map<String, String>> getCustomTableData() {
		return customTableData;
	}

	public void setCustomTableData(List<Map<String, String>> customTableData) {
		this.customTableData = customTableData;
	}

	public String getNoticeTplStr() {
		return noticeTplStr;
	}

	public PdsNoticeCustomDataContext setNoticeTplStr(String noticeTplStr) {
		this.noticeTplStr = noticeTplStr;
		return this;
	}	
}
