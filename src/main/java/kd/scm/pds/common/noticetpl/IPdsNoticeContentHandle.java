package kd.scm.pds.common.noticetpl;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.noticetpl.context.PdsNoticeContentContext;
import kd.sdk.annotation.SdkPublic;

/**
 * Expands the placeholders of one template fragment against a bill or an entry row.
 */
@SdkPublic
public interface IPdsNoticeContentHandle extends IExtendPlugin {

    /**
     * 替换模板内容
     *
     * @param contentContext
     * @return 替换后的内容
     */
    String handle(PdsNoticeContentContext contentContext);
}
