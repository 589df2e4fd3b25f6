/*
 * Collects the files held in a multi-select attachment field on the records of the current
 * catalogue, whether the field sits on the header or on an entry row. The field key must be set in
 * attachkey. The pks of the records from getFileDatas form an in-filter,
 * AttachmentUtils.getEntryAttachments reloads those records and returns one map per file, and each
 * map is registered through addAttachment.
 */
package kd.scm.pds.common.archive.gather;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.scm.pds.common.archive.PdsFileContext;
import kd.scm.pds.common.attach.AttachmentUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件归档 - 单据行附件方式收集资料：收集当前资料目录各单据分录附件字段（资料目录行 attachkey）中的附件
 *
 */
public class PdsFileEntryAttachGather implements IPdsFileHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsFileContext context) {
        String attField = PdsFileGatherHelper.getFileObjOption(context, "attachkey");
        // Unlike the panel gatherer there is no default field, so a blank key fails the context.
        if (StringUtils.isBlank(attField)) {
            PdsFileGatherHelper.fail(context, ResManager.loadKDString("资料目录未设置附件字段。", "PdsFileEntryAttachGather_0", "scm-pds-common"));
            return;
        }
        DynamicObject[] datas = PdsFileGatherHelper.getFileDatas(context);
        // No records means nothing to query, and the context is left as it was.
        if (datas.length == 0) {
            return;
        }
        List<Object> ids = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            ids.add(data.getPkValue());
        }
        try {
            List<Map<String, Object>> attachments = AttachmentUtils.getEntryAttachments(context.getCurrentFileObjEntity(),
                    new QFilter("id", "in", ids), attField, context.getKeyValue());
            for (Map<String, Object> attachMap : attachments) {
                PdsFileGatherHelper.addAttachment(context, attachMap);
            }
        } catch (Exception e) {
            PdsFileGatherHelper.fail(context, String.format(ResManager.loadKDString("收集单据行附件失败，错误原因：%1$s。",
                    "PdsFileEntryAttachGather_1", "scm-pds-common"), e.getMessage()));
        }
    }
}
