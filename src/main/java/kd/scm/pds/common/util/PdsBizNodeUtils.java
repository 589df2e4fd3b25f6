/*
 * Decides whether an entity key is a supplier-side business node. A null or non-tnd_ key returns
 * false without a query, and a matching key costs one existence query on pds_biznode by bizobject.
 */
package kd.scm.pds.common.util;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务节点工具
 */
public class PdsBizNodeUtils {

    /**
     * 单据实体是否为供应商端业务节点：该实体登记为业务节点，且为供应商端单据（tnd_ 开头，与 PdsUrlUtil 以供应商门户打开的单据一致）
     *
     * @param entityKey 单据实体标识
     * @return 是否供应商节点
     */
    public static boolean isSupplierNode(String entityKey) {
        if (entityKey == null || !entityKey.startsWith("tnd_")) {
            return false;
        }
        QFilter nodeFilter = new QFilter("bizobject", QCP.equals, entityKey);
        return QueryServiceHelper.exists("pds_biznode", nodeFilter.toArray());
    }
}
