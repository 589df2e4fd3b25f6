/*
 * Builds the warning's message receiver list from the platform's default receivers plus any extra
 * ones collected by PdsEarlyWarnHelper. The helper gets a context marked for receiver handling.
 */
package kd.scm.pds.common.warn;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.impl.KDEarlyWarnCustomReceiver;

/**
 * PDS消息接收拓展
 */
public class PdsEarlyWarnMessageReceiver extends KDEarlyWarnCustomReceiver {
    @Override
    public List<Long> getReceiverIds(EarlyWarnContext earlyWarnContext, DynamicObject[] dynamicObjects) {

        //接收人
        List<Long> receiverIds = getSuperReceiverIds(earlyWarnContext, dynamicObjects);

        PdsEarlyWarnContext pdsEarlyWarnContext = new PdsEarlyWarnContext();
        pdsEarlyWarnContext.setHandleType("receiver");  //处理类型为“接收人”
        pdsEarlyWarnContext.setEarlyWarnContext(earlyWarnContext);
        pdsEarlyWarnContext.setDynamicObjects(dynamicObjects);
        PdsEarlyWarnHelper.processEarlyWarnInfo(pdsEarlyWarnContext);

        // Extra receivers are appended only when the helper filled a non-empty list. IDs already
        // among the defaults are not removed, so duplicates are possible.
        if(pdsEarlyWarnContext.getReceiverIds() != null && pdsEarlyWarnContext.getReceiverIds().size()>0){
            receiverIds.addAll(pdsEarlyWarnContext.getReceiverIds());
        }

        return receiverIds;
    }

    /**
     * A separate hook, so a subclass can replace the default receiver lookup.
     */
    protected List<Long> getSuperReceiverIds(EarlyWarnContext earlyWarnContext, DynamicObject[] dynamicObjects) {
        return super.getReceiverIds(earlyWarnContext, dynamicObjects);
    }
}
