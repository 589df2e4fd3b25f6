/*
 * Builds the file-service folder used to archive a bill and stores it on the context.
 * PdsFileArchiveUpload later appends the catalogue number and file name to it. The parts are
 * tenant id, account id, today's date as yyyyMMdd, app id, entity name and bill primary key,
 * joined with "/".
 */
package kd.scm.pds.common.archive.archive;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pds.common.archive.PdsFileContext;

/**
 * 文件归档 - 构造文件归档路径
 *
 */
public class PdsFileInitArchivePath implements IPdsFileArchive {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsFileContext context) {
        DynamicObject billObj = context.getBillObj();
        RequestContext ctx = RequestContext.get();
        String tenantId = ctx.getTenantId();
        String accountId = ctx.getAccountId();
        String appId = "src";

        DynamicObjectType type = billObj.getDynamicObjectType();
        // The app id stays "src" unless the bill's type is a MainEntityType that supplies its own.
        if (type instanceof MainEntityType) {
            MainEntityType  mainEntityType = (MainEntityType )type;
            appId = mainEntityType.getAppId();
        }
        String entityName = type.getName();
        // String.valueOf turns a null primary key into the text "null" in the path.
        String billId = String.valueOf(billObj.getPkValue());
        String dateStr = DateUtil.date2str(TimeServiceHelper.now(), "yyyyMMdd");
        //文件归档路径：租户ID/账号ID/年月日/应用标识/实体标识/实体行ID
        String path = String.join("/", tenantId, accountId, dateStr, appId, entityName, billId);
        context.setPath(path);
    }
}
