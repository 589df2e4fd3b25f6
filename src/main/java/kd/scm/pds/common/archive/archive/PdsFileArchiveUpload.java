/*
 * Archives the attachments gathered on a bill's src_archivefile record by copying them into the
 * attachment file service. process works only when the bill's scheme method number is "SYS001".
 * For each entry row it rebuilds newfileattach from fileattach. Each attachment either reuses the
 * URL of an earlier copy, found by its uid plus "_new", or is uploaded to the folder held in
 * context.getPath(), which PdsFileInitArchivePath sets. updateArchiveInfo then records the copy.
 * The archive record is saved whenever the checks pass, but the bill gets isarchived "1" only when
 * every attachment produced a URL.
 */
package kd.scm.pds.common.archive.archive;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.scm.pds.common.util.TemplateUtil;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.pds.common.archive.PdsFileContext;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件管理 - 上传附件并归档
 *
 */
public class PdsFileArchiveUpload implements IPdsFileArchive {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsFileContext context) {
        DynamicObject billObj = context.getBillObj();
        
        //仅当归档方式为SYS001时，检查附件
        String filemethod = billObj.getString("filescheme.filemethod.number");
        // Any other method, including a missing one that gives null, stops the run with a message
        // before the archive record is read.
        if (!("SYS001".equals(filemethod) ) ) {
            context.setMessage(ResManager.loadKDString("标准产品归档仅支持归档方式为：SYS001--上传到金蝶云苍穹文件服务器，请修改归档方式或二开替换此插件。", "PdsFileArchiveUpload_4", "scm-pds-common", new Object[0]));
            context.setSucced(false);
            return;
        }

        //获取归档信息
        DynamicObject archiveObj = TemplateUtil.getComponentData(billObj.getPkValue(), billObj.getDataEntityType().getName(), "src_archivefile");

        DynamicObjectCollection entryRows = archiveObj.getDynamicObjectCollection("entryentity");
        // An empty entry list fails the run before any row is touched or anything is saved.
        if (entryRows.size() == 0) {
            context.setMessage(ResManager.loadKDString("归档明细为空，请先收集资料后，再进行归档处理。", "PdsFileArchiveUpload_3", "scm-pds-common", new Object[0]));
            context.setSucced(false);
            return;
        }

        //逐行处理所有附件
        boolean isAllArchived = true;
        // This one service both reads each source file by its stripped URL and uploads the copy.
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (DynamicObject entryRow : entryRows) {
            // The archived list is emptied and rebuilt on every run, so rows from a previous run
            // are not kept or duplicated.
            DynamicObjectCollection newAttachRows = entryRow.getDynamicObjectCollection("newfileattach");
            //清空归档目录原有附件，后续重建
            newAttachRows.removeAll(newAttachRows);

            //遍历普通附件
            DynamicObjectCollection attachRows = entryRow.getDynamicObjectCollection("fileattach");
            for (DynamicObject attachRow : attachRows) {
                //获取或上传附件，获取附件URL
                String newUrl = this.getUploadedUrl(attachRow);
                // A blank result means there is no earlier copy, or the attachment is still tied
                // to a form page, so the file is uploaded now.
                if (StringUtils.isBlank(newUrl)) {
                    //上传附件，获取附件URL
                    newUrl = this.upLoadAttachment(context, fileService, entryRow, attachRow);
                }

                // A blank URL here covers missing base data, a missing or prefix-only url, and a
                // failed upload. The loop moves on to the next attachment, but the bill will not
                // be marked archived.
                if (StringUtils.isBlank(newUrl)) {
                    isAllArchived = false;
                    continue;
                }

                //反写文件目录下，附件及路径信息
                this.updateArchiveInfo(context, entryRow, newAttachRows, attachRow.getDynamicObject("fbasedataid"), newUrl);
            }
        }
        //保存归档信息
        PdsCommonUtils.saveDynamicObjects(archiveObj);

        // The archive record was saved above even on partial success, so copies that did succeed
        // are kept and reused by the uid lookup on a retry.
        if (isAllArchived) {
            //所有资料上传完成，修改归档状态
            billObj.set("isarchived", "1");
            PdsCommonUtils.saveDynamicObjects(billObj);
        } else {
            context.setMessage(ResManager.loadKDString("资料未全部归档成功，请检查归档前附件是否有效。", "PdsFileArchiveUpload_5", "scm-pds-common", new Object[0]));
            context.setSucced(false);
        }
    }

    /**
     * Returns null, so the caller counts the attachment as not archived, when the base data or its
     * url is missing. It also returns null when the url is nothing but the attachment prefix.
     */
    protected String upLoadAttachment(PdsFileContext context, FileService fileService, DynamicObject entryRow, DynamicObject attachRow) {
        DynamicObject attachInfo = attachRow.getDynamicObject("fbasedataid");
        if (null == attachInfo) {
            return null;
        }
        String fileName = attachInfo.getString("name");
        String url = attachInfo.getString("url");
        if (StringUtils.isBlank(url)) {
            return null;
        }
        // Removing the attachment prefix turns the stored full URL into the path the file service
        // reads from.
        url = url.replace(UrlService.getAttachmentPrefixUrl(), "");
        if (StringUtils.isBlank(url)) {
            return null;
        }

        //上传路径：根路径+文件目录+附件名称
        String catalogue = entryRow.getString("filecatalogue.number");
        // For example, with catalogue number CAT01 and file name a.pdf, the target is "<context
        // path>/CAT01/a.pdf". Two files with the same name in one catalogue therefore share a
        // target path.
        String uploadPath = context.getPath() + '/' + catalogue + '/' + fileName;

        //上传附件，返回文件URL
        try (InputStream in = fileService.getInputStream(url)) {
            FileItem fileItem = null;
            fileItem = new FileItem(fileName, uploadPath, in);
            fileItem.setCreateNewFileWhenExists(false);
            String newUrl = fileService.upload(fileItem);
            return newUrl;
        } catch (Exception e) {
            // Failures are reported on the context but not rethrown, so the remaining attachments
            // are still tried. A later message may replace this one.
            context.setMessage(String.format(ResManager.loadKDString("归档失败，错误原因：%1$s。", "PdsFileArchiveUpload_6", "scm-pds-common", new Object[0]), e.getMessage()));
            context.setSucced(false);
            return null;
        }
    }

    //反写文件目录下，附件及路径信息
    protected void updateArchiveInfo(PdsFileContext context, DynamicObject entryRow, DynamicObjectCollection newAttachRows, DynamicObject attachInfo, String attachmentUrl) {
        //构造新的附件数据
        Map<String, Object> attachment = new HashMap<String, Object>();
        // The map starts from the source attachment's fields, and only uid and url are changed
        // below.
        AttachmentUtils.setAttachMapValue(attachment, attachInfo);
        //修改uid，追加_new后缀
        String newUid = attachment.get("uid") + "_new";
        attachment.put("uid", newUid);
        //修改url，反写为新文件地址
        attachment.put("url", UrlService.getAttachmentFullUrl(attachmentUrl));

        //新增/更新附件
        DynamicObject newAttachInfo = AttachmentFieldServiceHelper.getAttCreatorByUID(newUid);
        // The "_new" uid is the key that getUploadedUrl also looks up, so a repeated run updates
        // the same copy record instead of creating another.
        if (null == newAttachInfo) {
            //新增附件，保存
            newAttachInfo = AttachmentUtils.createBdAttachment(attachment);
        }
        else {
            //更新附件，反写
            newAttachInfo.set("url", attachment.get("url"));
            // Name and size are refreshed from the source attachment together with the new URL.
            newAttachInfo.set("name", attachment.get("name"));
            newAttachInfo.set("size", attachment.get("size"));
            //保存
            PdsCommonUtils.saveDynamicObjects(newAttachInfo);
        }

        //关联到附件目录信息
        DynamicObject newAttachRow = newAttachRows.addNew();
        // The rebuilt row references the copy by primary key. It is saved with the archive record
        // by the caller.
        newAttachRow.set("fbasedataid", newAttachInfo.getPkValue());

        //若为子表资料项，反写资料URL
        if ("3".equals(context.getBelongtoType())) {
            // Only for belongto type "3" does the entry row also take the copy's full URL.
            entryRow.set("fileurl", UrlService.getAttachmentFullUrl(attachmentUrl));
        }
    }

    //如果该附件已上传过，获取上传后的URL；否则返回空。
    private String getUploadedUrl(DynamicObject attachRow) {
        DynamicObject attachInfo = attachRow.getDynamicObject("fbasedataid");
        if (null == attachInfo) {
            return null;
        }
        // A non-blank pageid returns null and forces a fresh upload, even if a "_new" copy already
        // exists.
        String pageId = attachInfo.getString("pageid");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(pageId) ) {
            //若为表单页面已存在附件，则表明未上传过。
            return null;
        }

        // The URL returned is the full URL that updateArchiveInfo stored on the copy.
        DynamicObject newAttachInfo = AttachmentFieldServiceHelper.getAttCreatorByUID(attachInfo.getString("uid") + "_new");
        if (null == newAttachInfo) {
            return null;
        }
        return newAttachInfo.getString("url");
    }



}
