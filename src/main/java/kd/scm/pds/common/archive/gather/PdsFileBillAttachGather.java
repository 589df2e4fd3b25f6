/*
 * Collects the files in each record's attachment panel for the current catalogue and registers
 * them with the archive package. The panel key comes from the catalogue row's attachkey option and
 * falls back to attachmentpanel when it is blank or absent. Records come from getFileDatas, and
 * each attachment map goes through addAttachment.
 */
package kd.scm.pds.common.archive.gather;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.scm.pds.common.archive.PdsFileContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件归档 - 单据附件方式收集资料：收集当前资料目录各单据附件面板（资料目录行 attachkey，默认 attachmentpanel）中的附件
 *
 */
public class PdsFileBillAttachGather implements IPdsFileHandler {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_PANEL = "attachmentpanel";

    @Override
    public void process(PdsFileContext context) {
        String panelKey = PdsFileGatherHelper.getFileObjOption(context, "attachkey");
        if (StringUtils.isBlank(panelKey)) {
            panelKey = DEFAULT_PANEL;
        }
        String entity = context.getCurrentFileObjEntity();
        // One try covers all records, so the first exception stops the remaining records and
        // leaves a failure message with the exception text.
        try {
            for (DynamicObject data : PdsFileGatherHelper.getFileDatas(context)) {
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entity, data.getPkValue(), panelKey);
                // A null list is treated the same as an empty panel.
                if (null == attachments) {
                    continue;
                }
                for (Map<String, Object> attachMap : attachments) {
                    PdsFileGatherHelper.addAttachment(context, attachMap);
                }
            }
        } catch (Exception e) {
            PdsFileGatherHelper.fail(context, String.format(ResManager.loadKDString("收集单据附件失败，错误原因：%1$s。",
                    "PdsFileBillAttachGather_0", "scm-pds-common"), e.getMessage()));
        }
    }
}
