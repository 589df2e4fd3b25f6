/*
 * Supplies supplier-specific notice data built from a PdsNoticeCustomDataContext: one string map
 * of header values and a list of string maps for table data.
 */
package kd.scm.pds.common.message;

import java.util.List;
import java.util.Map;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.noticetpl.context.PdsNoticeCustomDataContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 供应商自定义部分接口
 */
@SdkPublic
public interface IPdsNoticeSupCustomDataHandle extends IExtendPlugin {

	
	Map<String, String> getCustomHeadData(PdsNoticeCustomDataContext customDataContext);
	
	List<Map<String, String>> getCustomTableData(PdsNoticeCustomDataContext customDataContext);
}
