/*
 * Hands a local file to the user by storing it in the temporary file cache, opening the returned
 * URL in the form view, and deleting the local file only after that succeeds. delete removes plain
 * files only, and both outcomes of the deletion are logged.
 */
package kd.scm.pds.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExportAndDownloadUtil {

    private static Log logger = LogFactory.getLog(ExportAndDownloadUtil.class);

    /**
     * 下载文件
     *
     * @param view 视图
     * @param fp 本地文件路径
     * @param fileName 下载的文件名
     * @throws Exception 读取文件失败
     */
    public static void download(IFormView view, String fp, String fileName) throws Exception {
        FileInputStream in = null;
        boolean success = false;
        try {
            in = new FileInputStream(fp);
            // The file is cached under fileName with a lifetime of 30 * 60 = 1800 seconds.
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 30 * 60);//30分钟
            view.openUrl(urls);
            success = true;
        } catch (IOException ioe) {
            // Read failures are rethrown with the path and the original cause, and the local file
            // is kept.
            throw new Exception(String.format(ResManager.loadKDString("从%1$s地址下载文件失败。", "ExportAndDownloadUtil_0",
                    "scm-pds-common"), fp), ioe);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException closeException) {
                    logger.info("export failed", closeException);
                }
            }
            // Deletion happens only after the URL has been opened, so a failed attempt leaves the
            // file for a retry.
            if (success) {//删除已经下载的缓存文件
                boolean deleted = delete(fp);
                if (deleted) {
                    logger.info(String.format("成功删除缓存文件%1$s,当前时间：%2$s", fp, LocalDate.now()));
                } else {
                    logger.info(String.format("未能删除缓存文件%1$s,当前时间：%2$s", fp, LocalDate.now()));
                }
            }
        }
    }

    /**
     * 删除文件
     *
     * @param fp 待删除的文件名
     * @return 文件删除成功返回true, 否则返回false
     */
    public static synchronized boolean delete(String fp) {
        // listFiles returns null for anything that is not a readable directory, so directories are
        // never deleted and return false; the method is synchronized on the class, so deletions
        // run one at a time.
        if (fp == null) {
            return false;
        }
        File file = new File(fp);
        boolean result = false;
        // 只删除文件，不删除目录
        if (file.listFiles() == null) {
            result = file.delete();
        }
        if (!result) {
            logger.warn("delete " + fp + "failed!");
        }
        return result;
    }
}
