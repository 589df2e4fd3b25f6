/*
 * Binds attachment rows to a form's attachment panel control and hides the panel when there is
 * nothing to show. Before binding, encryptUrls rewrites the url and previewurl entries of each row
 * in place, so the caller's maps are changed.
 */
package kd.scm.pds.common.datasource;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据源结果写入手机端单据界面控件的工具类
 */
@SdkPublic
public final class PdsMobDataWriter {
    // 附件数据中下载地址和预览地址的键
    private static final String KEY_URL = "url";
    private static final String KEY_PREVIEW_URL = "previewurl";
    // 含此标识的URL不再加密
    private static final String FREE_LOGIN_FLAG = "kdedcba";
    // 下载文件和预览文件在完整URL中的标志
    private static final String DOWNLOAD_DO = "download.do";
    private static final String PREVIEW_DO = "preview.do";


    private PdsMobDataWriter() {
    }

    /**
     * 将结果集写入到附件控件中
     *
     * @param view      表单视图
     * @param attachKey 附件控件标识
     * @param attaches  要写入到控件中的附件数据
     */
    public static void writeAttach(IFormView view, String attachKey, List<Map<String, Object>> attaches) {
        // The control is looked up first; if the panel is missing, both branches return without
        // touching the view.
        AttachmentPanel panel = view.getControl(attachKey);

        if (attaches == null || attaches.isEmpty()) {
            // 结果集为空时隐藏附件控件
            if (panel == null) {
                return;
            } else {
                view.setVisible(false, new String[]{attachKey});
                return;
            }
        } else {
            if (panel == null) {
                return;
            }
        }

        // Encryption runs on the same map objects that are then bound, so the panel receives the
        // rewritten addresses.
        encryptUrls(attaches);

        panel.bindData(attaches);
    }

    /**
     * 处理附件URL：临时文件地址清空，含免加密标识的地址保留，其余地址加密并同步预览地址。
     *
     * @param attaches 结果集
     */
    private static void encryptUrls(List<Map<String, Object>> attaches) {
        for (Map<String, Object> attach : attaches) {
            Object url = attach.get(KEY_URL);
            if (url == null) {
                continue;
            }
            String s = String.valueOf(url);
            // 临时文件的路径，清空下载和预览地址
            if (s.contains("tempfile/download.do?configKey") || s.contains("tempfile/preview.do?configKey")) {
                attach.put(KEY_URL, "");
                attach.put(KEY_PREVIEW_URL, "");
                continue;
            }
            // “kdedcba”标识不加密
            if (s.contains(FREE_LOGIN_FLAG)) {
                continue;
            }
            // If the helper returns null, the row keeps its original addresses.
            String encrypt = AttachmentServiceHelper.getEncreptURL(s);
            if (encrypt == null) {
                continue;
            }
            attach.put(KEY_URL, encrypt);
            // The preview address is built from the encrypted download address by swapping
            // download.do for preview.do. This happens only when the row already carries a
            // non-null preview entry.
            if (attach.get(KEY_PREVIEW_URL) != null) {
                attach.put(KEY_PREVIEW_URL, encrypt.replace(DOWNLOAD_DO, PREVIEW_DO));
            }
        }
    }
}
