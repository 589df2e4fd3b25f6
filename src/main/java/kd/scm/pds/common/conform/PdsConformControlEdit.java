/*
 * Bill form plugin that gates compliance-risk handling around form operations. Both hooks ignore
 * any operation key outside PdsConformUtils.getValidOpKeys, build a context from the open bill,
 * and stop when no compliance control applies. Before the operation it runs compliance
 * preprocessing. The exception is conformcheck, which is cancelled with a tip when no control
 * scheme exists. After the operation it fetches and then shows the result for the same bill.
 */
package kd.scm.pds.common.conform;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 合规风险检查
 * 的公共单据编辑插件
 *
 */
public class PdsConformControlEdit extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The key is read by casting the event source to AbstractOperate, while the after hook
        // reads it straight from its event args.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (!PdsConformUtils.getValidOpKeys().contains(operateKey)) {
            return;
        }

        ExtPluginContext context = createContext(getView(), operateKey);

        if (!PdsConformUtils.isNeedConformControl(context)) {
            if ("conformcheck".equals(operateKey)) {
                getView().showTipNotification(ResManager.loadKDString(
                        "当前单据未配置合规管控方案，不能进行合规风险检查。", "PdsConformControlEdit_0",
                        "scm-pds-common", new Object[0]));
                args.setCancel(true);
            }
            return;
        }

        // 合规检查无需预处理
        if ("conformcheck".equals(operateKey)) {
            return;
        }

        // Reached only for valid keys other than conformcheck when control applies, so
        // preprocessing runs before the operation itself executes.
        PdsConformUtils.conformPreProcess(context);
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

        // Both calls receive this same context, so the result is fetched into it before it is
        // shown.
        PdsConformUtils.getConformResult(context);
        PdsConformUtils.showConformResult(context);
    }

    private ExtPluginContext createContext(IFormView view, String operateKey) {
        ExtPluginContext context = new ExtPluginContext();
        context.setEntityId(view.getModel().getDataEntity().getDataEntityType().getName());
        context.setOperationKey(operateKey);
        context.setView(view);
        context.setBillId(view.getModel().getDataEntity().getLong("id"));
        // The entity name and id come from the model's data entity, and the bill object from
        // getDataEntity(true).
        context.setBillObj(view.getModel().getDataEntity(true));
        return context;
    }
}
