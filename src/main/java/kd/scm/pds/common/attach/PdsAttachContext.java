/*
 * Carries the data for one attachment-extension call: the bill's primary key, the handler class
 * name and the attachment list gathered so far. The context is Serializable, so if it is
 * serialized, the list and its maps must hold serializable values.
 */
package kd.scm.pds.common.attach;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 附件扩展处理上下文：单据主键、处理插件类名和已收集的附件集合。
 */
@SdkPublic
public class PdsAttachContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is a primitive, so it reads 0 until it is set.
     */
    private long billId;
    private String interfaceName;
    /**
     * The list is stored as given, so changes made through the getter reach the caller's own list.
     */
    private List<Map<String, Object>> attachments;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * The list that was set, not a copy, so handlers may append to it.
     */
    public List<Map<String, Object>> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
    }
}
