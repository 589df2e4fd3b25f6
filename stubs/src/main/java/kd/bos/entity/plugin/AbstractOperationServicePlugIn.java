// Stand-in for the host platform: operation plug-in base; a run sets entity type, operation and option, then calls the events in the host's order.
package kd.bos.entity.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta = new HashMap<>();
    private OperateOption option = OperateOption.create();

    /** Sets what the host sets before the events: the bill's type, the operation key and its option. */
    public void initialize(MainEntityType billEntityType, String operationKey, OperateOption option) {
        this.billEntityType = billEntityType;
        this.operateMeta = new HashMap<>();
        this.operateMeta.put("key", operationKey);
        this.option = option == null ? OperateOption.create() : option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
