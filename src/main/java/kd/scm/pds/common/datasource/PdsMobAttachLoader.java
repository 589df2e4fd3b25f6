/*
 * Loads merged attachment lists for a bill through PdsDataSourceExecutor.executeAttachMerged and
 * writes each list into its attachment panel through PdsMobDataWriter.writeAttach. Each map key
 * names the panel control, and its value holds that panel's attachment rows.
 */
package kd.scm.pds.common.datasource;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * 基于附件域的数据源加载器 借助 PdsDataSourceExecutor 的 executeAttachMerged() 方法，按附件控件
 * 返回合并后的附件数据并写入界面。
 */
@SdkPublic
public final class PdsMobAttachLoader {

    private static final Log LOGGER = LogFactory.getLog(PdsMobAttachLoader.class);

    private PdsMobAttachLoader() {
    }

    /**
     * 通过 PdsDataSourceExecutor 读取单据的附件数据，然后将这些数据写入界面（渲染）
     *
     * @param view     表单视图
     * @param mainBill 单据标识
     * @param billObj  单据数据对象
     */
    public static void load(IFormView view, String mainBill, DynamicObject billObj) {
        if (view == null || mainBill == null || billObj == null) {
            return;
        }
        // Only RuntimeExceptions are caught and logged with the bill key. A failure on one panel
        // stops the entries after it from being written.
        try {
            Map<String, List<Map<String, Object>>> attachMap = PdsDataSourceExecutor.executeAttachMerged(mainBill,
                    billObj);
            if (attachMap == null || attachMap.isEmpty()) {
                return;
            }
            for (Map.Entry<String, List<Map<String, Object>>> e : attachMap.entrySet()) {
                List<Map<String, Object>> attaches = e.getValue();
                // Empty lists are skipped, so a panel with no data keeps its current state instead
                // of being hidden by writeAttach.
                if (attaches == null || attaches.isEmpty()) {
                    continue;
                }
                PdsMobDataWriter.writeAttach(view, e.getKey(), attaches);
            }
        } catch (RuntimeException ex) {
            // load failure should not block page render
            LOGGER.error("[PdsMobAttachLoader] load fail, mainBill={}", mainBill, ex);
        }
    }
}
