/*
 * Operation service plugin that widens the fields loaded for an operation and runs extension
 * plugin handlers at three points of it. Handler sets are looked up by a number built as
 * entity_operation. The plain number is used at transaction begin, the number plus "_after" at
 * transaction end, and the number plus "_afterTX" after the transaction. Field preparation adds a
 * fixed list of project fields, plus the fields asked for by matched validators and by the plain
 * and "_after" handlers. Each phase may reload the bills, then builds a new context for each bill
 * and passes it to every handler in turn.
 */
package kd.scm.pds.common.operation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.pds.common.validator.SrcValidatorFactory;
import kd.scm.pds.common.validator.SrcValidatorInstance;

public class PdsOperationService extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // The fixed keys below are requested on every run, whatever validators or handlers are
        // configured, including the tplentry entry fields.
        List<String> fields = args.getFieldKeys();
        // 采购项目-项目
        fields.add("id");
        fields.add("projectf7");
        fields.add("srctype");
        fields.add("sourcetype");
        fields.add("template");
        fields.add("tplentry");
        fields.add("tplentry.tmp_component");
        fields.add("tplentry.tmp_bizobject");
        fields.add("tplentry.tmp_template");
        fields.add("tplentry.srctplid");
        fields.add("creator");
        fields.add("createtime");
        fields.add("billstatus");
        fields.add("bizstatus");
        fields.add("scorestatus");
        fields.add("opentype");
        fields.add("openstatus");
        fields.add("managetype");
        fields.add("taxtype");
        fields.add("currency");
        fields.add("biztype");
        fields.add("sourceclass");
        fields.add("decisiontype");
        fields.add("tieredtype");
        fields.add("source");
        fields.add("org");
        fields.add("srcbilltype");
        fields.add("isclarify");
        fields.add("ischanged");

        // The collected set may repeat keys already added above; each one is appended to the list
        // as it stands.
        Set<String> propertis = this.getOnPreparePropertys();
        for (String pro : propertis) {
            fields.add(pro);
        }
    }

    /**
     * 插件校验中需要的其他字段
     */
    private Set<String> getOnPreparePropertys() {
        // Collects the field keys that the validators and extension handlers for this entity and
        // operation declare they need, so that those fields are present on the loaded bills.
        Set<String> propertis = new HashSet<>(8);

        SrcValidatorData validatorData = new SrcValidatorData();
        String entityKey = this.billEntityType.getName();
        // String.valueOf turns a missing "key" into the text "null", which is then used as the
        // operation in the lookups below.
        String opKey = String.valueOf(this.operateMeta.get("key"));
        validatorData.setBizObject(entityKey);
        validatorData.setOperation(opKey);
        // 查找基础校验规则
        List<SrcValidatorInstance> validatorList = SrcValidatorFactory.getInstance().getValidatorList(validatorData);
        for (int i = 0; i < validatorList.size(); i++) {
            ISrcValidator validator = validatorList.get(i).getValidator();
            if (null != validator) {
                propertis.addAll(validator.getOnPreparePropertys());
            }
        }

        // 查找扩展插件
        StringBuilder numberSb = new StringBuilder();
        // For entity e and operation op the number is "e_op", the same number doAuditOperation
        // uses, so the fields requested here match the handlers run at transaction begin.
        numberSb.append(entityKey).append('_').append(opKey);
        List<IExtPluginHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(numberSb.toString(), null);
        for (IExtPluginHandler handler : handlers) {
            propertis.addAll(handler.getOnPreparePropertys());
        }
        // 获取后置扩展插件
        numberSb.append("_after");
        handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(numberSb.toString(), null);
        for (IExtPluginHandler handler : handlers) {
            propertis.addAll(handler.getOnPreparePropertys());
        }

        return propertis;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        // When the bills are reloaded, the handlers below receive the reloaded objects, not the
        // entities the event passed in.
        billObjs = reLoadBillObjs(billObjs);
        for (DynamicObject billObj : billObjs) {
            // 实例化插件类
            ExtPluginContext context = new ExtPluginContext();

            // 设置公共信息
            context.setBillObj(billObj);
            context.setBillId(SrmCommonUtil.getPkValue(billObj));
            context.setProjectId(SrmCommonUtil.getPkValue(billObj));
            context.setEntityId(billObj.getDataEntityType().getName());
            context.setOperationKey(args.getOperationKey());

            // Runs the handlers registered under entity_operation inside the transaction.
            this.doAuditOperation(context);
        }
    }

    /**
     * Returns the given array unchanged unless the option variable modeltypeforwf equals "list".
     * In that case the bills' ids are collected into a set, so duplicates fold to one, and the
     * bills are loaded again through PdsCommonUtils.
     */
    private DynamicObject[] reLoadBillObjs(DynamicObject[] billObjs) {
        OperateOption option = this.getOption();
        // The null default lets a missing variable fail this check before its value is compared
        // with "list".
        if (null != option && null != option.getVariableValue("modeltypeforwf", null)) {
            if ("list".equals(option.getVariables().get("modeltypeforwf"))) {
                Set<Long> idSet = Arrays.asList(billObjs).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                // The first bill supplies the entity name used to load every id in the set.
                billObjs = PdsCommonUtils.loadBillObjsByIdSet(billObjs[0].getDataEntityType().getName(), idSet);
            }
        }

        return billObjs;
    }

    private void doAuditOperation(ExtPluginContext context) {
        StringBuilder numberSb = new StringBuilder();
        numberSb.append(context.getEntityId()).append('_').append(context.getOperationKey());

        // The number is stored on the context before any handler runs, so each handler can read
        // which registration called it.
        context.setPluginNumber(numberSb.toString());

        List<IExtPluginHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(numberSb.toString(), null);
        // Handlers run in the order the factory returns them and share the one context.
        for (IExtPluginHandler handler : handlers) {
            handler.process(context);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        billObjs = reLoadBillObjs(billObjs);
        for (DynamicObject billObj : billObjs) {
            // 实例化插件类
            ExtPluginContext context = new ExtPluginContext();

            // 设置公共信息
            context.setBillObj(billObj);
            context.setBillId(SrmCommonUtil.getPkValue(billObj));
            context.setProjectId(SrmCommonUtil.getPkValue(billObj));
            context.setEntityId(billObj.getDataEntityType().getName());
            context.setOperationKey(args.getOperationKey());

            // 执行后置动作
            this.afterAuditHandle(context, "_after");
        }
    }

    /**
     * Runs after the transaction with the "_afterTX" handler set; the bills are reloaded again on
     * their own, apart from the earlier phases.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        billObjs = reLoadBillObjs(billObjs);
        for (DynamicObject billObj : billObjs) {
            // 实例化插件类
            ExtPluginContext context = new ExtPluginContext();

            // 设置公共信息
            context.setBillObj(billObj);
            context.setBillId(SrmCommonUtil.getPkValue(billObj));
            context.setProjectId(SrmCommonUtil.getPkValue(billObj));
            context.setEntityId(billObj.getDataEntityType().getName());
            context.setOperationKey(args.getOperationKey());

            // 执行后置动作
            this.afterAuditHandle(context, "_afterTX");
        }
    }

    private void afterAuditHandle(ExtPluginContext context, String subfix) {
        StringBuilder numberSb = new StringBuilder();
        // The subfix is appended as given: "_after" gives e_op_after and "_afterTX" gives
        // e_op_afterTX.
        numberSb.append(context.getEntityId()).append('_').append(context.getOperationKey()).append(subfix);

        context.setPluginNumber(numberSb.toString());

        List<IExtPluginHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(numberSb.toString(), null);
        for (IExtPluginHandler handler : handlers) {
            handler.process(context);
        }
    }
}
