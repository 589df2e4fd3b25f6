/*
 * Holds the values of one business operation log record: the project and bill keys, the entity and
 * operation keys, the affected supplier and business-user ids, the round texts, the reason, the
 * remark, the creator, the time and a send-message flag. Callers fill it through the setters and
 * add extra fields to the params map before the record is written.
 */
package kd.scm.pds.common.bizop;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 业务操作日志上下文：一条业务操作日志（pds_bizoperatelog）的各项取值。
 * paramMap 中的键值在记录时最后写入，覆盖同名的标准键。
 */
public class PdsBizLogContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The primitive ids default to 0 when never set, and that cannot be told apart from a real
     * zero key.
     */
    private long projectId;
    private long billId;
    private String entitykey;
    private String opkey;
    private String optype;
    /**
     * Both id sets are stored as given, not copied, so later changes by the caller show through
     * here.
     */
    private Set<Long> supplierIds;
    private Set<Long> bizuserIds;
    private String truns;
    private String vieturns;
    private String reason;
    private String remark;
    private long creatorId;
    /**
     * Null until it is set. The stored Date is the caller's object, so changing that object
     * afterwards changes this context too.
     */
    private Date createTime;
    /**
     * Defaults to false, so the flag reads false unless a caller sets it.
     */
    private boolean sendMsg;
    /**
     * Final and created with the context, so it is never null and is never replaced. The initial
     * capacity of 8 only sizes the table and does not limit the number of entries.
     */
    private final Map<String, Object> paramMap = new HashMap<>(8);

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getEntitykey() {
        return entitykey;
    }

    public void setEntitykey(String entitykey) {
        this.entitykey = entitykey;
    }

    public String getOpkey() {
        return opkey;
    }

    public void setOpkey(String opkey) {
        this.opkey = opkey;
    }

    public String getOptype() {
        return optype;
    }

    public void setOptype(String optype) {
        this.optype = optype;
    }

    public Set<Long> getSupplierIds() {
        return supplierIds;
    }

    public void setSupplierIds(Set<Long> supplierIds) {
        this.supplierIds = supplierIds;
    }

    public Set<Long> getBizuserIds() {
        return bizuserIds;
    }

    public void setBizuserIds(Set<Long> bizuserIds) {
        this.bizuserIds = bizuserIds;
    }

    public String getTruns() {
        return truns;
    }

    public void setTruns(String truns) {
        this.truns = truns;
    }

    public String getVieturns() {
        return vieturns;
    }

    public void setVieturns(String vieturns) {
        this.vieturns = vieturns;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public boolean isSendMsg() {
        return sendMsg;
    }

    public void setSendMsg(boolean sendMsg) {
        this.sendMsg = sendMsg;
    }

    /**
     * Never null; callers add extra log fields to it directly.
     */
    public Map<String, Object> getParamMap() {
        return paramMap;
    }
}
