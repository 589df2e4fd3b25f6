// Stand-in for the host platform: early-warning receiver base; by default the scheme's configured receivers.
package kd.bos.entity.earlywarn.warn.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;

public class KDEarlyWarnCustomReceiver {

    public List<Long> getReceiverIds(EarlyWarnContext earlyWarnContext, DynamicObject[] dataEntities) {
        List<Long> ids = new ArrayList<>();
        if (earlyWarnContext != null && earlyWarnContext.getReceiverIds() != null) {
            ids.addAll(earlyWarnContext.getReceiverIds());
        }
        return ids;
    }
}
