/*
 * Extension point that supplies extra placeholder values for a notice template: one map of header
 * values, and a list of maps that each produce one generated table row, every map keyed by the
 * placeholder name written between braces.
 */
package kd.scm.pds.common.noticetpl;

import java.util.List;
import java.util.Map;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.noticetpl.context.PdsNoticeCustomDataContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsNoticeCustomDataHandle extends IExtendPlugin {

    /**
     * 获取自定义表头数据
     *
     * @param dataContext
     * @return
     */
    Map<String, String> getCustomHeadData(PdsNoticeCustomDataContext dataContext);

    /**
     * 获取自定义表体数据
     *
     * @param dataContext
     * @return
     */
    List<Map<String, String>> getCustomTableData(PdsNoticeCustomDataContext dataContext);

}
