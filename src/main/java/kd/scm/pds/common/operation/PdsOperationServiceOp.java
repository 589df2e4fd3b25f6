/*
 * Operation service plugin that adds the common source validator and runs extension plugin
 * handlers around an operation. Field preparation adds only the fields requested by matched
 * validators and by the plain and "_after" handlers. At transaction begin, handlers registered
 * under entity_operation run for each bill. At transaction end the number gains "_after", and
 * after the transaction it gains "_afterTX". Each phase may first reload the bills, then gives
 * each bill a new context that all handlers of that phase share.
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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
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
import kd.scm.pds.common.validator.SrcCommonValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.pds.common.validator.SrcValidatorFactory;
import kd.scm.pds.common.validator.SrcValidatorInstance;

/**
 * 执行操作服务插件
 */
public class PdsOperationServiceOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> fields = args.getFieldKeys();

        // No fixed fields are added; the loaded bills carry only the operation's own fields plus
        // those collected below.
        Set<String> propertis = this.getOnPreparePropertys();
        for (String pro : propertis) {
            fields.add(pro);
        }
    }

    /**
     * 插件校验中需要的其他字段
     */
    private Set<String> getOnPreparePropertys() {
        // Gathers field keys from the validators matched on entity and operation, then from the
        // handlers registered under e_op and e_op_after.
        Set<String> propertis = new HashSet<>(8);

        SrcValidatorData validatorData = new SrcValidatorData();
        String entityKey = this.billEntityType.getName();
        // A missing "key" becomes the text "null" through String.valueOf and is used as the
        // operation name.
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
        // For entity e and operation op this builds "e_op", the number doOperation later looks up.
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

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Adds the common source validator to the validators already set up by the superclass
        // call.
        args.addValidator(new SrcCommonValidator());
    }

    /**
     * 执行操作事务开始事件
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        // The handlers receive the reloaded bills when the operation was launched from a workflow
        // list.
        billObjs = this.reLoadBillObjs(billObjs);
        for (DynamicObject billObj : billObjs) {
            // 实例化插件类
            ExtPluginContext context = new ExtPluginContext();

            // 设置公共信息
            context.setBillObj(billObj);
            context.setBillId(SrmCommonUtil.getPkValue(billObj));
            context.setProjectId(SrmCommonUtil.getPkValue(billObj));
            context.setEntityId(billObj.getDataEntityType().getName());
            context.setOperationKey(args.getOperationKey());

            // 执行操作
            this.doOperation(context);
        }
    }

    /**
     * Returns the given bills unless the option variable modeltypeforwf is "list". In that case
     * the distinct ids are loaded again, using the first bill's entity name for all of them.
     */
    private DynamicObject[] reLoadBillObjs(DynamicObject[] billObjs) {
        OperateOption option = this.getOption();
        if (null != option && null != option.getVariableValue("modeltypeforwf", null)) {
            if ("list".equals(option.getVariables().get("modeltypeforwf"))) {
                Set<Long> idSet = Arrays.asList(billObjs).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                billObjs = PdsCommonUtils.loadBillObjsByIdSet(billObjs[0].getDataEntityType().getName(), idSet);
            }
        }

        return billObjs;
    }

    private void doOperation(ExtPluginContext context) {
        // 获取前置扩展插件
        StringBuilder numberSb = new StringBuilder();
        numberSb.append(context.getEntityId()).append('_').append(context.getOperationKey());

        // The number is set on the context before the handlers run, so each handler can tell which
        // registration invoked it.
        context.setPluginNumber(numberSb.toString());

        List<IExtPluginHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(numberSb.toString(), null);
        // Handlers run one after another on the same context, in the order the factory returns
        // them.
        for (IExtPluginHandler handler : handlers) {
            handler.process(context);
        }
    }

    /**
     * 执行操作事务结束事件
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        billObjs = this.reLoadBillObjs(billObjs);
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
            this.afterOpHandle(context, "_after");
        }
    }

    /**
     * 执行后逻辑
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        // The bills are reloaded again here, apart from the earlier phases, before the "_afterTX"
        // handlers run.
        billObjs = this.reLoadBillObjs(billObjs);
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
            this.afterOpHandle(context, "_afterTX");
        }
    }

    private void afterOpHandle(ExtPluginContext context, String subfix) {
        StringBuilder numberSb = new StringBuilder();
        // With subfix "_afterTX" the number becomes e_op_afterTX, and with "_after" it becomes
        // e_op_after.
        numberSb.append(context.getEntityId()).append('_').append(context.getOperationKey()).append(subfix);

        context.setPluginNumber(numberSb.toString());

        List<IExtPluginHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(numberSb.toString(), null);
        for (IExtPluginHandler handler : handlers) {
            handler.process(context);
        }
    }
}
