/*
 * Extension contract for turning a notice template context into finished content; only
 * decorateContent must be written, because getEntryData returns null by default, meaning no custom
 * entry data.
 */
package kd.scm.pds.common.noticetpl;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * Pdsnoticetpl's entityExtPlugin
 *
 *
 */
@SdkPublic
public interface IPdsNoticeInterface extends IExtendPlugin {


    /**
     * 重写此方法 自定义组装信息
     *
     * @return
     */
    String decorateContent(PdsNoticeTplContext noticeTplContext);

    /**
     * 自定义获取分录信息
     *
     * @param entryKey
     * @return
     */
    default DynamicObjectCollection getEntryData(PdsNoticeTplContext noticeTplContext, String entryKey) {
        return null;
    }

}
