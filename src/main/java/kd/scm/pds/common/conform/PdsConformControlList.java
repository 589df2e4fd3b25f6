/*
 * List-page counterpart of the bill plugin, applying the same operation-key and control-scheme
 * gates to every row selected in the list. Before a valid operation other than conformcheck, it
 * preprocesses each selected bill. After the operation, it gathers the result for each selected
 * bill and shows the results once. A single context object is reused across each loop, so its bill
 * id and bill object are overwritten for each bill in turn.
 */
package kd.scm.pds.common.conform;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.ListSelectUtils;

/**
 * 合规风险检查
 * 的公共单据列表插件
 *
 */
public class PdsConformControlList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (!PdsConformUtils.getValidOpKeys().contains(operateKey)) {
            return;
        }

        ExtPluginContext context = createContext(getView(), operateKey);

        if (!PdsConformUtils.isNeedConformControl(context)) {
            if ("conformcheck".equals(operateKey)) {
                getView().showTipNotification(ResManager.loadKDString(
                        "当前单据未配置合规管控方案，不能进行合规风险检查。", "PdsConformControlList_0",
                        "scm-pds-common", new Object[0]));
                args.setCancel(true);
            }
            return;
        }

        // 合规检查无需预处理
        if ("conformcheck".equals(operateKey)) {
            return;
        }

        // Primary keys of the selected list rows; an empty selection makes the loop do nothing.
        Set<Long> billIds = ListSelectUtils.getListSelectPrimaryKeys(getView());

        for (long billId : billIds) {
            context.setBillId(billId);
            // The bill object is cleared before initContext, so nothing from the previous
            // iteration is left on the shared context when it runs.
            context.setBillObj(null);
            PdsConformUtils.initContext(context);
            PdsConformUtils.conformPreProcess(context);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        if (!PdsConformUtils.getValidOpKeys().contains(operateKey)) {
            return;
        }

        ExtPluginContext context = createContext(getView(), operateKey);

        if (!PdsConformUtils.isNeedConformControl(context)) {
            return;
        }

        Set<Long> billIds = ListSelectUtils.getListSelectPrimaryKeys(getView());

        for (long billId : billIds) {
            context.setBillId(billId);
            PdsConformUtils.initContext(context);
            context.setBillObj(null);
            PdsConformUtils.getConformResult(context);
        }

        // Called once after the loop, so it receives the context as left by the last selected
        // bill.
        PdsConformUtils.showConformResult(context);
    }

    private ExtPluginContext createContext(IFormView view, String operateKey) {
        ExtPluginContext context = new ExtPluginContext();
        context.setEntityId(ListSelectUtils.getEntityName(getView()));
        context.setOperationKey(operateKey);
        context.setView(view);
        return context;
    }
}
