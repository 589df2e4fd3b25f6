/*
 * Builds a downloadable zip of attachments. buildAttachDirList turns each row of a collection into
 * one named directory, and buildAttachDir resolves a storage path for each attachment in that row.
 * buildDownloadTempUrl then has the attachment file service zip those directories, stores the
 * bytes in the temp file cache and returns the cache URL. Callers build the directory list first
 * and pass it to buildDownloadTempUrl.
 */
package kd.scm.pds.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

@SdkPublic
public class AttachBatchDownloadUtils {

    /**
     * 组件批量下载
     * <p>
     * filename压缩下载的zip包的文件名字
     * @param dirs 目录集合
     * @param timeout 有效期
     */
    public static String buildDownloadTempUrl(String fileName, List<BatchDownloadRequest.Dir> dirs, int timeout) {
        // An empty directory list returns an empty string instead of a URL, so no archive is built
        // and nothing is cached.
        if (CollectionUtils.isEmpty(dirs)) {
            return "";
        }
        BatchDownloadRequest bdr = new BatchDownloadRequest(fileName);
        bdr.setDirs(dirs.toArray(new BatchDownloadRequest.Dir[dirs.size()]));
        // 准备输出流
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole zip is written into an in-memory byte buffer and then copied into an input
        // stream for the cache, so the archive's size is limited by heap.
        FileService fs = FileServiceFactory.getAttachmentFileService();
        // 调用下载压缩包的接口
        fs.batchDownload(bdr, out, RequestContext.getOrCreate().getUserAgent());
        // 准备输入流
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The cache keeps the bytes under fileName and returns a URL that stays valid for the
        // given timeout.
        return tfc.saveAsUrl(fileName, in, timeout);
    }
    
    /***
     * 获取组件的路径集合
     * <p>
     * 创建附件集合对应的dir
     */
    private static BatchDownloadRequest.Dir buildAttachDir(DynamicObjectCollection attachment, String fileName){
        BatchDownloadRequest.Dir dir = new BatchDownloadRequest.Dir(fileName);
        List<BatchDownloadRequest.File> fileList = new ArrayList<>();
        // Each attachment row adds one File entry named by its base data name. Rows with an empty
        // fbasedataid are skipped, so a directory can end up with no files.
        for (DynamicObject attach : attachment) {
            DynamicObject attachInfo = attach.getDynamicObject("fbasedataid");
            if (null == attachInfo) {
                continue;
            }
            String url = attachInfo.getString("url");
            String path = url;
            String name = attachInfo.getString("name");
            // 工作区的附件有的path前缀不相同
            path = AttachmentUtils.uploadTempFile(url, name, null);
            // The path from uploadTempFile is used unless the url carries a path= parameter, in
            // which case everything after it is used. For example, "...?path=a%2Fb.pdf" gives
            // "a%2Fb.pdf", which is decoded below to "a/b.pdf".
            if (url.contains("path=")) {
                path = StringUtils.substringAfter(url, "path=");
            }

            // Decoding runs in both cases; an unsupported encoding is rethrown as a KDBizException
            // carrying the original message.
            try {
                path = URLDecoder.decode(path,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new KDBizException("###url decode exception:" + e.getMessage());
            }

            fileList.add(new BatchDownloadRequest.File(name, path));
        }
        dir.setFiles(fileList.toArray(new BatchDownloadRequest.File[0]));
        return dir;
    }
    
    /***
     * 获取组件的路径集合
     */
    public static List<BatchDownloadRequest.Dir> buildAttachDirList(DynamicObjectCollection cols, 
            String attachProperties, String fileNameProperties) {
        List<BatchDownloadRequest.Dir> dirs = new ArrayList<>();
        Set<Long> purlistIdSet = new HashSet<>(32);
        for (DynamicObject col : cols) {
            // For purlistentry_fj, only the first row for each purlist.id adds a directory.
            // Set.add returns false for a repeated id, so later rows with that id are skipped even
            // when their attachments differ.
            if ("purlistentry_fj".equals(attachProperties)) {
                if (!purlistIdSet.add(col.getLong("purlist.id"))) {
                    continue;
                }
            }
            DynamicObjectCollection attachment = col.getDynamicObjectCollection(attachProperties);
            String fileName = col.getString(fileNameProperties);
            // Rows with a blank file name or no attachments add no directory, so the result can be
            // shorter than cols or empty.
            if (StringUtils.isBlank(fileName) || CollectionUtils.isEmpty(attachment)) {
                continue;
            }
            BatchDownloadRequest.Dir dir = buildAttachDir(attachment, fileName);
            dirs.add(dir);
        }
       return dirs;
    }
}
