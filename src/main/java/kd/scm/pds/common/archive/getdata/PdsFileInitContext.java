/*
 * Prepares the shared PdsFileContext before the later handlers run. It resolves the bill's file
 * scheme, copies the scheme rows and bill keys onto the context, and makes sure an src_archivefile
 * record exists. The scheme id is taken first from the context, then from the bill's filescheme
 * field, and last from the first scheme that SchemeFilterUtils matches with IFileSchemeFilter
 * extensions. The initialized flag is set only at the very end, so any early exit leaves it unset.
 */
package kd.scm.pds.common.archive.getdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.archive.PdsFileContext;
import kd.scm.pds.common.archive.schemefilter.IFileSchemeFilter;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 文件管理 - 准备上下文参数
 *
 */
public class PdsFileInitContext implements IPdsFileGetData {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsFileContext context) {
        // A missing bill fails the run without a message.
        if (null == context.getBillObj()) {
            context.setSucced(false);
            return;
        }

        // Once initialized, later calls return at once and keep the values set earlier.
        if (context.isInitialized()) {
            //已初始化，不需要重新获取
            return;
        }

        //文件方案id
        long fileSchemeId = context.getFileSchemeId();

        // A value of 0 means no scheme was given, so the bill's own filescheme field is tried
        // next.
        if (fileSchemeId == 0) {
            fileSchemeId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("filescheme"));
        }

        //获取文件方案（如：立项文件方案）
        if (fileSchemeId == 0) {
            //扩展工具类，匹配方案
            fileSchemeId = SchemeFilterUtils.getFirstSchemeIdByBizObject(null, context.getBillObj(), "pds_filescheme", IFileSchemeFilter.class.getSimpleName(), null);

            if (fileSchemeId == 0) {
                //没有可匹配的归档方案
                context.setMessage(ResManager.loadKDString("没有可匹配的归档方案。", "PdsFileInitContext_1", "scm-pds-common", new Object[0]));
                context.setSucced(false);
                return;
            }
            //保存方案到业务单据
            context.getBillObj().set("filescheme", fileSchemeId);
            // The matched scheme is written to the bill and saved, so later runs find it through
            // the filescheme field and skip matching.
            context.setFileSchemeId(fileSchemeId);
            PdsCommonUtils.saveDynamicObjects(context.getBillObj());
        }
        DynamicObject fileSchemeObj = BusinessDataServiceHelper.loadSingle(fileSchemeId, "pds_filescheme");

        //获取方案明细
        DynamicObjectCollection rows = fileSchemeObj.getDynamicObjectCollection("entryentity");
        // A scheme with no entries fails without a message, and none of the context fields below
        // are set.
        if (null == rows || rows.size() == 0) {
            context.setSucced(false);
            return;
        }

        // This scheme type becomes the belongto type that PdsFileArchiveUpload checks for "3".
        context.setBelongtoType(fileSchemeObj.getString("type"));
        context.setEntityId(context.getBillObj().getDataEntityType().getName());
        context.setKeyValue(SrmCommonUtil.getPkValue(context.getBillObj()));
        context.setSourcetypeId(SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("sourcetype")));
        context.setSourceflowId(SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("srctype")));
        context.setFileSchemeObj(fileSchemeObj);
        context.setFileObjectRows(rows);

        //检查归档信息数据包是否存在，不存在，则新创建
        DynamicObject archiveFileObj = TemplateUtil.getComponentData(context.getKeyValue(), context.getEntityId(), "src_archivefile");
        // A new archive record is saved at once, so later lookups through getComponentData find
        // it.
        if (null == archiveFileObj) {
            archiveFileObj = TemplateUtil.createCompData(context.getEntityId(), context.getKeyValue(), "src_archivefile");
            //立即保存到后台
            SaveServiceHelper.save(new DynamicObject[]{archiveFileObj});
        }
        context.setArchiveFileObj(archiveFileObj);
        context.setInitialized(true);
    }
}
