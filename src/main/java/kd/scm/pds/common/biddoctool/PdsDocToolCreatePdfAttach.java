/*
 * Turns the bid document chosen on the current form into a PDF attachment and links it to the
 * current entry row of the parent bill. process runs four steps in order: check the bid document
 * and its print template, render the attachment, resolve or create its attachment record, then
 * write the link into the parent view. Each of the first three steps sets a failure message and
 * the succeeded flag on the context before returning null, which ends the chain. The last step
 * returns silently when the parent view does not qualify.
 */
package kd.scm.pds.common.biddoctool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsReportUtils;

public class PdsDocToolCreatePdfAttach implements IPdsDocToolHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsDocToolContext ctx) {
        createPdfAttach(ctx);
    }

    /**
     * 根据标书编制生成PDF附件信息
     *
     * @param ctx
     */
    protected void createPdfAttach(PdsDocToolContext ctx) {
        // An empty map is treated like a failed check, so an override that returns an empty map
        // also stops the chain.
        Map<String, Object> resultMap = verifyData(ctx);
        if (null == resultMap || resultMap.size() == 0) {
            return;
        }
        Map<String, Object> attachment = createAttachMap(ctx, resultMap);
        if (null == attachment) {
            return;
        }
        DynamicObject attachObj = createAttachObj(ctx, attachment);
        if (null == attachObj) {
            return;
        }
        setBidDocEntryAttach(ctx, attachObj, attachment);
    }

    /**
     * 验证数据合法
     *
     * @param ctx
     * @return
     */
    protected Map<String, Object> verifyData(PdsDocToolContext ctx) {
        IDataModel model = ctx.getView().getModel();
        DynamicObject bidDocObj = model.getDataEntity().getDynamicObject("biddoc");
        if (null == bidDocObj) {
            ctx.setSucced(false);
            ctx.setMessage(ResManager.loadKDString("标书文件不能为空。", "PdsDocToolCreatePdfAttach_0", "scm-pds-common"));
            return null;
        }
        // The print template is looked up by number for the selected bid document; both are packed
        // into the result map under id and value for the next step.
        String prtId = PdsReportUtils.getPrintTplIdByNumber(bidDocObj, "pds_biddocentryf7_prtpl");
        if (StringUtils.isBlank(prtId)) {
            ctx.setMessage(ResManager.loadKDString("未找到标书编制F7对应的套打模板。", "PdsDocToolCreatePdfAttach_1", "scm-pds-common"));
            ctx.setSucced(false);
            return null;
        }

        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("id", prtId);
        resultMap.put("value", bidDocObj);
        return resultMap;
    }

    /**
     * 生成附件基础信息
     *
     * @param ctx
     * @param resultMap
     * @return
     */
    protected Map<String, Object> createAttachMap(PdsDocToolContext ctx, Map<String, Object> resultMap) {
        String prtId = (String) resultMap.get("id");
        DynamicObject bidDocObj = (DynamicObject) resultMap.get("value");

        // An empty file name field passes null to the renderer.
        String filename = PdsCommonUtils.object2String(ctx.getView().getModel().getValue("filename"), null);
        // 生成附件信息
        List<Map<String, Object>> attachMaps = PdsReportUtils.createFieldAttachment(bidDocObj, prtId, filename);
        if (null != attachMaps && attachMaps.size() != 0) {
            // Only the first generated attachment is used; any further ones are ignored.
            return attachMaps.get(0);
        }
        ctx.setMessage(ResManager.loadKDString("没有生成pdf报表。", "PdsDocToolCreatePdfAttach_2", "scm-pds-common"));
        ctx.setSucced(false);
        return null;
    }

    /**
     * 生成附件基础资料
     *
     * @param ctx
     * @param attachment
     * @return
     */
    protected DynamicObject createAttachObj(PdsDocToolContext ctx, Map<String, Object> attachment) {
        // An attachment record already registered for the same uid is reused, so repeated runs do
        // not create a second record; a new one is built only when none exists.
        DynamicObject attachObj = AttachmentFieldServiceHelper.getAttCreatorByUID((String) attachment.get("uid"));
        if (null == attachObj) {
            attachObj = AttachmentUtils.createBdAttachment(attachment);
        }
        if (null == attachObj) {
            ctx.setMessage(ResManager.loadKDString("没有生成附件基础资料。", "PdsDocToolCreatePdfAttach_3", "scm-pds-common"));
            ctx.setSucced(false);
        }
        return attachObj;
    }

    /**
     * 设置标准文件-标准附件信息
     *
     * @param ctx
     * @param attachObj
     * @param attachment
     */
    protected void setBidDocEntryAttach(PdsDocToolContext ctx, DynamicObject attachObj, Map<String, Object> attachment) {
        IFormView parentView = ctx.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }

        // 单据类型
        boolean isStandBill = PdsCommonUtils.isValidBillType(parentView);
        if (!isStandBill) {
            return;
        }

        if (parentView.getModel().getEntryRowCount("entryentity") == 0) {
            return;
        }

        // The target row index comes from the current form's currentrow field, so the link lands
        // on the parent row recorded there.
        int index = PdsCommonUtils.object2Integer(ctx.getView().getModel().getDataEntity().get("currentrow"));
        DynamicObject row = parentView.getModel().getEntryRowEntity("entryentity", index);
        Set<Long> idSet = MultiBasedataUtils.getBasedataIdSet(row, "bidattach");
        // Set.add returns false when the attachment is already linked, so the field is rewritten
        // only for a new id; e.g. existing {11, 12} plus 12 leaves the row untouched.
        if (idSet.add(PdsCommonUtils.object2Long(attachObj.getPkValue()))) {
            parentView.getModel().setValue("bidattach", idSet.toArray(), index);
        }
        // The refresh still runs for a duplicate, and sendFormAction pushes the parent view's
        // pending changes to the client through this view's response.
        parentView.updateView("entryentity");
        ctx.getView().sendFormAction(parentView);
    }
}
