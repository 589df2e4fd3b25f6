/*
 * Turns a rich-text field of each record in the current catalogue into an HTML file on the
 * attachment file service and registers it. The field key comes from attachkey and must be set.
 * Each non-blank value is wrapped in a UTF-8 HTML page and uploaded under a tenant/account path.
 * The page is then described by a map whose uid is built from entity, pk and field, which
 * addAttachment uses to find a bd_attachment made earlier.
 */
package kd.scm.pds.common.archive.gather;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;
import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.scm.pds.common.archive.PdsFileContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件归档 - 富文本方式收集资料：把当前资料目录各单据的富文本字段（资料目录行 attachkey）保存为 html 文件附件
 *
 */
public class PdsFileRichtextGather implements IPdsFileHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsFileContext context) {
        String field = PdsFileGatherHelper.getFileObjOption(context, "attachkey");
        if (StringUtils.isBlank(field)) {
            PdsFileGatherHelper.fail(context, ResManager.loadKDString("资料目录未设置富文本字段。", "PdsFileRichtextGather_0", "scm-pds-common"));
            return;
        }
        String entity = context.getCurrentFileObjEntity();
        for (DynamicObject data : PdsFileGatherHelper.getFileDatas(context)) {
            String text = data.getString(field);
            // An empty field yields no file.
            if (StringUtils.isBlank(text)) {
                continue;
            }
            // Failures are caught per record, so a failed upload marks the context failed while
            // the remaining records are still tried, and the message keeps the last error.
            try {
                PdsFileGatherHelper.addAttachment(context, createHtmlFile(entity, data, field, text));
            } catch (Exception e) {
                PdsFileGatherHelper.fail(context, String.format(ResManager.loadKDString("富文本生成文件失败，错误原因：%1$s。",
                        "PdsFileRichtextGather_1", "scm-pds-common"), e.getMessage()));
            }
        }
    }

    /**
     * Example: entity "src_notice", record 1001 and field "content" give the file
     * "src_notice_1001_content.html"; the uid is derived from the same parts, so a rerun finds the
     * attachment made before instead of making another.
     */
    private Map<String, Object> createHtmlFile(String entity, DynamicObject data, String field, String text) {
        String name = entity + '_' + data.getPkValue() + '_' + field + ".html";
        // The text is inserted unchanged inside body, and the meta charset matches the UTF-8 bytes
        // the page is encoded in.
        byte[] content = ("<html><head><meta charset=\"UTF-8\"></head><body>" + text + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        RequestContext rc = RequestContext.get();
        // The path has no random part, so the same record and field always map to the same path;
        // tenant t1 and account a1 give t1/a1/pdsarchive/richtext/src_notice_1001_content.html.
        String path = rc.getTenantId() + '/' + rc.getAccountId() + "/pdsarchive/richtext/" + name;
        FileItem fileItem = new FileItem(name, path, new ByteArrayInputStream(content));
        // The upload returns a relative url, and the map stores the full url built from it.
        String url = FileServiceFactory.getAttachmentFileService().upload(fileItem);
        long time = System.currentTimeMillis();
        Map<String, Object> attachMap = new HashMap<>(16);
        // Hyphens join the parts, as in richtext-src_notice-1001-content; the map carries no
        // attPk, which is what sends addAttachment to look it up by this uid.
        attachMap.put("uid", "richtext-" + entity + '-' + data.getPkValue() + '-' + field);
        attachMap.put("name", name);
        attachMap.put("url", UrlService.getAttachmentFullUrl(url));
        // The size is the byte length of the wrapped page, not the character count of the text.
        attachMap.put("size", content.length);
        attachMap.put("type", "html");
        attachMap.put("status", "success");
        // Both times share one epoch-millisecond value, the form createBdAttachment turns into
        // dates with toDate.
        attachMap.put("createdate", time);
        attachMap.put("lastModified", time);
        attachMap.put("creator", rc.getCurrUserId());
        return attachMap;
    }
}
