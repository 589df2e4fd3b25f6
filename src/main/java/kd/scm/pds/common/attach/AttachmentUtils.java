/*
 * Converts between bd_attachment records and the attachment maps passed around by the front end
 * and the gatherers, copies files within the attachment file service, and reads multi-select
 * attachment fields out of bills. createBdAttachment and setAttachMapValue are inverse mappings
 * that touch only the properties the record type declares, through setIfPresent and getIfPresent,
 * and both accept times as Dates or epoch milliseconds through toDate. rebuildUrl and
 * uploadTempFile upload under paths from buildPath and return their input on error.
 * getEntryAttachments loads bills and walks them recursively, building one map per file.
 */
package kd.scm.pds.common.attach;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件工具类：附件基础资料（bd_attachment）与前端附件 Map 之间的互转、打印文件转存、分录附件字段取数。
 */
@SdkPublic
public class AttachmentUtils {

    private static final Log log = LogFactory.getLog(AttachmentUtils.class);

    private static final String BD_ATTACHMENT = "bd_attachment";
    /** Default folder of uploadTempFile when the caller gives none. */
    private static final String TEMP_DIR = "pdstemp";
    /** Folder that rebuildUrl copies printed files into. */
    private static final String PRINT_DIR = "pdsprint";

    private AttachmentUtils() {
    }

    /**
     * 根据附件 Map 新建附件基础资料并保存
     *
     * @param attachMap 附件信息：uid、name、url、size、type、createdate、creator、lastModified、status、pageid
     * @return 已保存的附件基础资料
     */
    public static DynamicObject createBdAttachment(Map<String, Object> attachMap) {
        // A new record is made on every call, and nothing here looks for an existing one with the
        // same uid; addAttachment decides whether to create.
        DynamicObject attachObj = BusinessDataServiceHelper.newDynamicObject(BD_ATTACHMENT);
        setIfPresent(attachObj, "uid", attachMap.get("uid"));
        setIfPresent(attachObj, "name", attachMap.get("name"));
        setIfPresent(attachObj, "url", attachMap.get("url"));
        // The size is passed through object2Long before it is stored.
        setIfPresent(attachObj, "size", PdsCommonUtils.object2Long(attachMap.get("size")));
        setIfPresent(attachObj, "type", attachMap.get("type"));
        setIfPresent(attachObj, "status", attachMap.get("status"));
        setIfPresent(attachObj, "pageid", attachMap.get("pageid"));
        // Missing creator and times default to the current user and now, as for a fresh upload.
        Object creator = attachMap.get("creator");
        setIfPresent(attachObj, "creator", null == creator ? RequestContext.get().getCurrUserId() : creator);
        Date createTime = toDate(attachMap.get("createdate"));
        setIfPresent(attachObj, "createtime", null == createTime ? new Date() : createTime);
        Date modifyTime = toDate(attachMap.get("lastModified"));
        // modifytime falls back to the map's createdate, not to the defaulted now: createdate 1000
        // with no lastModified gives 1000 ms for both, while a map with neither time gets now as
        // createtime and a null modifytime.
        setIfPresent(attachObj, "modifytime", null == modifyTime ? createTime : modifyTime);
        // Saved before returning, so callers such as addAttachment can read its pk.
        PdsCommonUtils.saveDynamicObjects(attachObj);
        return attachObj;
    }

    /**
     * 由附件基础资料填写附件 Map（createBdAttachment 的逆过程）
     *
     * @param attachMap    目标 Map
     * @param bdAttachment 附件基础资料
     */
    public static void setAttachMapValue(Map<String, Object> attachMap, DynamicObject bdAttachment) {
        // Properties the type lacks come back as null entries rather than being left out, so every
        // key is always present in the map.
        attachMap.put("uid", getIfPresent(bdAttachment, "uid"));
        attachMap.put("name", getIfPresent(bdAttachment, "name"));
        attachMap.put("url", getIfPresent(bdAttachment, "url"));
        attachMap.put("size", PdsCommonUtils.object2Long(getIfPresent(bdAttachment, "size")));
        attachMap.put("type", getIfPresent(bdAttachment, "type"));
        attachMap.put("status", getIfPresent(bdAttachment, "status"));
        attachMap.put("pageid", getIfPresent(bdAttachment, "pageid"));
        Object creator = getIfPresent(bdAttachment, "creator");
        // A creator held as a referenced object is reduced to its pk, the id form
        // createBdAttachment accepts.
        attachMap.put("creator", creator instanceof DynamicObject ? ((DynamicObject) creator).getPkValue() : creator);
        // Times go back as epoch milliseconds, the form the upload maps carry.
        Date createTime = toDate(getIfPresent(bdAttachment, "createtime"));
        attachMap.put("createdate", null == createTime ? null : createTime.getTime());
        Date modifyTime = toDate(getIfPresent(bdAttachment, "modifytime"));
        attachMap.put("lastModified", null == modifyTime ? null : modifyTime.getTime());
    }

    /**
     * 将打印服务生成的文件转存到附件文件服务器
     *
     * @param filePath 打印文件路径
     * @param fileName 文件名
     * @return 转存后的附件完整 URL；转存失败时返回打印文件路径
     */
    public static String rebuildUrl(String filePath, String fileName) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Each call gets a fresh uuid folder, so repeated prints of the same file name never share
        // a path.
        String path = buildPath(PRINT_DIR, fileName);
        // Try-with-resources closes the print file stream even when the upload fails.
        try (InputStream in = BosPrintServiceHelper.getFileInputStream(filePath)) {
            String url = fileService.upload(new FileItem(fileName, path, in));
            return UrlService.getAttachmentFullUrl(url);
        } catch (Exception e) {
            log.error("AttachmentUtils.rebuildUrl: " + e.getMessage());
            return filePath;
        }
    }

    /**
     * 将附件复制为临时文件，供批量下载使用
     *
     * @param url  附件 URL（完整 URL 或文件服务器相对路径）
     * @param name 文件名
     * @param dir  临时文件目录，为空时使用默认目录
     * @return 临时文件在附件文件服务器上的路径；复制失败时返回原 URL
     */
    public static String uploadTempFile(String url, String name, String dir) {
        // A null or blank url is returned unchanged without touching the file service.
        if (StringUtils.isBlank(url)) {
            return url;
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The file service reads by relative path, so a full-URL prefix is removed first.
        String srcPath = url.replace(UrlService.getAttachmentPrefixUrl(), "");
        // With no dir, name "a.pdf" goes to t1/a1/pdstemp/<uuid>/a.pdf for tenant t1 and account
        // a1.
        String path = buildPath(StringUtils.isBlank(dir) ? TEMP_DIR : dir, name);
        try (InputStream in = fileService.getInputStream(srcPath)) {
            // Unlike rebuildUrl, the result is the path the service returns, not a full URL.
            return fileService.upload(new FileItem(name, path, in));
        } catch (Exception e) {
            log.error("AttachmentUtils.uploadTempFile: " + e.getMessage());
            return url;
        }
    }

    /**
     * 获取多选附件集合的文件名（第一个附件的名称）
     *
     * @param attachRows 多选基础资料附件集合
     * @return 文件名，无附件时为空串
     */
    public static String getAttachFileName(DynamicObjectCollection attachRows) {
        // Null and empty collections both give the empty string.
        if (null == attachRows) {
            return "";
        }
        for (DynamicObject attachRow : attachRows) {
            DynamicObject attachInfo = attachRow.getDynamicObject("fbasedataid");
            // Rows with no linked attachment or a blank name are skipped, so the first named file
            // wins.
            if (null != attachInfo && StringUtils.isNotBlank(attachInfo.getString("name"))) {
                return attachInfo.getString("name");
            }
        }
        return "";
    }

    /**
     * 获取单据分录附件字段中的附件
     *
     * @param formId     单据标识
     * @param idFilter   单据过滤条件
     * @param attField   附件字段标识（表头或任一分录上的多选附件字段）
     * @param mainBillId 附件所属主单据主键
     * @return 每个附件一个 Map，键同 setAttachMapValue，另含 attPk、createTime、billPkId
     */
    public static List<Map<String, Object>> getEntryAttachments(String formId, QFilter idFilter, String attField,
            long mainBillId) {
        List<Map<String, Object>> attachments = new ArrayList<>(8);
        // Any missing input yields an empty list rather than null.
        if (StringUtils.isBlank(formId) || StringUtils.isBlank(attField) || null == idFilter) {
            return attachments;
        }
        DynamicObject[] billObjs = PdsCommonUtils.loadBillObjsByQFilter(formId, idFilter);
        for (DynamicObject billObj : billObjs) {
            collectFieldAttachments(billObj, attField, mainBillId, attachments);
        }
        return attachments;
    }

    /**
     * Walks the object and its entry rows (sub-entries included), taking the files of attField
     * wherever the row type declares it.
     */
    private static void collectFieldAttachments(DynamicObject obj, String attField, long mainBillId,
            List<Map<String, Object>> attachments) {
        // Only collection-valued properties matter: multi-select ones are compared with attField,
        // and any other collection holds entry rows that are walked recursively, which covers
        // sub-entries at any depth.
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(property.getName());
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            if (value instanceof MulBasedataDynamicObjectCollection) {
                // A multi-select property with another name is skipped entirely, neither collected
                // nor descended into.
                if (attField.equals(property.getName())) {
                    for (DynamicObject attachRow : (DynamicObjectCollection) value) {
                        DynamicObject attachInfo = attachRow.getDynamicObject("fbasedataid");
                        if (null != attachInfo) {
                            attachments.add(buildEntryAttachMap(attachInfo, mainBillId));
                        }
                    }
                }
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) value) {
                collectFieldAttachments(row, attField, mainBillId, attachments);
            }
        }
    }

    private static Map<String, Object> buildEntryAttachMap(DynamicObject attachInfo, long mainBillId) {
        Map<String, Object> attachMap = new HashMap<>(16);
        setAttachMapValue(attachMap, attachInfo);
        // attPk carries the bd_attachment pk, which lets addAttachment link the existing record
        // instead of creating one.
        attachMap.put("attPk", attachInfo.getPkValue());
        // createTime repeats createdate under a second key.
        attachMap.put("createTime", attachMap.get("createdate"));
        // billPkId is kept as text, so 1001 becomes "1001".
        attachMap.put("billPkId", String.valueOf(mainBillId));
        return attachMap;
    }

    /**
     * Example: tenant t1, account a1, folder "pdsprint" and file "a.pdf" give
     * "t1/a1/pdsprint/&lt;uuid&gt;/a.pdf"; the uuid keeps equal file names apart.
     */
    private static String buildPath(String dir, String fileName) {
        RequestContext rc = RequestContext.get();
        return rc.getTenantId() + '/' + rc.getAccountId() + '/' + dir + '/'
                + UUID.randomUUID().toString().replace("-", "") + '/' + fileName;
    }

    private static Date toDate(Object value) {
        // Dates pass through and numbers count as epoch milliseconds; anything else, text
        // included, gives null.
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return null;
    }

    private static void setIfPresent(DynamicObject obj, String key, Object value) {
        // Keys the type does not declare are dropped without error, so one map can fill
        // bd_attachment types with fewer fields.
        if (obj.getDynamicObjectType().getProperties().containsKey(key)) {
            obj.set(key, value);
        }
    }

    private static Object getIfPresent(DynamicObject obj, String key) {
        return obj.getDynamicObjectType().getProperties().containsKey(key) ? obj.get(key) : null;
    }
}
