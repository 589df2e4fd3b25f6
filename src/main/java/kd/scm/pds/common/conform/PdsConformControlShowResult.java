/*
 * Result-display extension handler that opens compliance bills (pds_conformbill) according to the
 * operation key. For conformcheck it opens the context's target compliance bill. For
 * src_conformquery it finds compliance bills whose srcbillid matches the handled or current source
 * bills. Any other key does nothing.
 */
package kd.scm.pds.common.conform;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 合规管控-合规结果显示扩展点
 *
 */
public class PdsConformControlShowResult implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        switch (context.getOperationKey()) {
            case "conformcheck":
                if (null != context.getTargetObj()) {
                    OpenFormUtils.viewBillPage(context.getView(), "pds_conformbill", context.getTargetObj().getLong("id"));
                }
                break;
            case "src_conformquery":
                // Handle ids take precedence over the single bill id; with none, the bill id is used.
                Set<Long> srcBillIds = !context.getHandleIds().isEmpty() ? context.getHandleIds() : PdsCommonUtils.buildSet(Long.valueOf(context.getBillId()));
                QFilter qfilters = new QFilter("srcbillid", "in", srcBillIds);
                DynamicObjectCollection rows = QueryServiceHelper.query(
                        "pds_conformbill", "id", qfilters.toArray());
                // Zero matches show a tip, several matches open a filtered list in a new main tab,
                // and exactly one opens that bill directly. Example: two source bills with one
                // compliance bill each yield two rows, and so the list page.
                if (rows.size() == 0) {
                    context.getView().showTipNotification(ResManager
                            .loadKDString("无符合条件的记录。", "PdsConformControlShowResult_0", "scm-pds-common",
                                    new Object[0]));
                } else if (rows.size() > 1) {
                    // The filter is rebuilt on the matched ids, so the list shows exactly those
                    // compliance bills.
                    qfilters = new QFilter("id", "in",
                            (rows.stream().map(e -> e.getLong("id"))).collect(Collectors.toSet()));
                    OpenFormUtils.openListPage(context.getView(), "pds_conformbill",
                            ShowType.MainNewTabPage, null, qfilters, null);
                } else {
                    OpenFormUtils.viewBillPage(context.getView(), "pds_conformbill",
                            rows.get(0).getLong("id"));
                }
                break;
            default:
                break;
        }
    }
}
