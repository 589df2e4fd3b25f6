/*
 * Operation plugin that deletes the conformity check bills generated for the source bills once
 * their operation transaction ends. It maps the operation key to its reverse through a helper and
 * returns early unless a conformity scheme exists for this entity and the reversed operation. It
 * then reuses the same filter, adds the source bill ids, and deletes the matching pds_conformbill
 * records.
 */
package kd.scm.pds.common.conform;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 源单操作后删除对应的符合性检查单
 */
public class PdsConformBillDeleteOp extends AbstractOperationServicePlugIn {
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] billObjs = args.getDataEntities();
        // 操作编码
        String operationKey = PdsCommonUtils.getReverseOpKey(args.getOperationKey());
        // At least one data entity is needed, and all entities are treated as having the first
        // one's type.
        String entityId = billObjs[0].getDataEntityType().getName();
        QFilter qfilters = new QFilter("bizobject", "=", entityId);
        qfilters.and("operation", "=", operationKey);
        if (!QueryServiceHelper.exists("src_conformscheme", qfilters.toArray())) {
            return;
        }
        Set<Long> billIds = Arrays.asList(billObjs).stream().map(e -> {
            return e.getLong("id");
        }).collect(Collectors.toSet());
        // bizobject and operation are also written on each check bill when it is created, so the
        // reused filter limits the delete to bills made for this entity and operation.
        qfilters.and("srcbillid", "in", billIds);
        DeleteServiceHelper.delete("pds_conformbill", qfilters.toArray());
    }

}
