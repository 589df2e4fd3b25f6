// Stand-in for the host platform: the early-warning run a receiver plug-in is asked about (its configured receivers).
package kd.bos.entity.earlywarn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EarlyWarnContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> receiverIds = new ArrayList<>();

    /** Receivers configured on the warning scheme. */
    public List<Long> getReceiverIds() {
        return receiverIds;
    }

    public void setReceiverIds(List<Long> receiverIds) {
        this.receiverIds = receiverIds;
    }
}
