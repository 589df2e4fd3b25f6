/*
 * Prints each record of the current catalogue with the catalogue row's print template and
 * registers the resulting PDF attachments. The template id comes from the printtpl option and must
 * be set. Each record goes through PdsReportUtils.createFieldAttachment, and every map it returns
 * goes through addAttachment.
 */
package kd.scm.pds.common.archive.gather;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.scm.pds.common.archive.PdsFileContext;
import kd.scm.pds.common.util.PdsReportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件归档 - 文档方式收集资料：按资料目录行的打印模板（printtpl）把当前资料目录各单据打印为 PDF 附件
 *
 */
public class PdsFileReportGather implements IPdsFileHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsFileContext context) {
        String printTplId = PdsFileGatherHelper.getFileObjOption(context, "printtpl");
        if (StringUtils.isBlank(printTplId)) {
            PdsFileGatherHelper.fail(context, ResManager.loadKDString("资料目录未设置打印模板。", "PdsFileReportGather_0", "scm-pds-common"));
            return;
        }
        for (DynamicObject data : PdsFileGatherHelper.getFileDatas(context)) {
            // createFieldAttachment also saves each PDF as a bd_attachment, found again by its pk.
            List<Map<String, Object>> attachments = PdsReportUtils.createFieldAttachment(data, printTplId, "");
            // A record with no output marks the context failed but the loop goes on, so the other
            // records are still collected and the message names the last such record's pk.
            if (attachments.isEmpty()) {
                PdsFileGatherHelper.fail(context, String.format(ResManager.loadKDString("单据%1$s没有生成pdf报表。",
                        "PdsFileReportGather_1", "scm-pds-common"), data.getPkValue()));
                continue;
            }
            for (Map<String, Object> attachMap : attachments) {
                PdsFileGatherHelper.addAttachment(context, attachMap);
            }
        }
    }
}
