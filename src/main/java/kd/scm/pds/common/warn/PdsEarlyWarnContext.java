/*
 * Serializable bag passed to each early-warning handler. It holds the handle type, the platform's
 * EarlyWarnContext, the warning's data rows, and the receiver ids a handler may supply. The
 * getters and setters store and return plain references without copying, so a list one handler
 * sets is the same list later handlers read.
 */
package kd.scm.pds.common.warn;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 预警处理上下文：处理类型、预警上下文、预警数据及处理器返回的接收人
 */
@SdkPublic
public class PdsEarlyWarnContext implements Serializable {

    private static final long serialVersionUID = 1L;
    // 处理类型，如 receiver（接收人）
    private String handleType;
    // 预警上下文
    private EarlyWarnContext earlyWarnContext;
    // 预警数据
    private DynamicObject[] dynamicObjects;
    // 附加接收人
    private List<Long> receiverIds;

    public String getHandleType() {
        return handleType;
    }

    public void setHandleType(String handleType) {
        this.handleType = handleType;
    }

    public EarlyWarnContext getEarlyWarnContext() {
        return earlyWarnContext;
    }

    public void setEarlyWarnContext(EarlyWarnContext earlyWarnContext) {
        this.earlyWarnContext = earlyWarnContext;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    /**
     * Null until some handler sets it, so readers must allow for null.
     */
    public List<Long> getReceiverIds() {
        return receiverIds;
    }

    public void setReceiverIds(List<Long> receiverIds) {
        this.receiverIds = receiverIds;
    }
}
