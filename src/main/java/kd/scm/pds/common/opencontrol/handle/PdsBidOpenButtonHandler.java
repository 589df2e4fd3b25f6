/*
 * Replaces the encrypt and decrypt offers of the encrypt button handler with a single bid-open
 * offer checked against pds_bidopendetail. The pending and project-end checks and the terminate
 * offer are inherited unchanged.
 */
package kd.scm.pds.common.opencontrol.handle;

import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 开标任务列表行的可执行操作：开标（项目存在当前用户未开标的开标明细）、终止
 */
public class PdsBidOpenButtonHandler extends PdsEncryptButtonHandler {

    private static final long serialVersionUID = 1L;

    @Override
    protected void addDetailOperations(Set<String> todoTaskSet, long projectId) {
        // isbidopen "0" marks a detail that is not yet opened. This override offers only the
        // bidopen key, never encrypt or decrypt.
        if (existsDetail(projectId, new QFilter("isbidopen", "=", "0"))) {
            todoTaskSet.add("bidopen");
        }
    }

    @Override
    protected String getDetailEntity() {
        return "pds_bidopendetail";
    }
}
