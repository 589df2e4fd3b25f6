/*
 * Mutable holder passed to every hook in this package: a form view, the bill DynamicObject, ids,
 * settings, flags and the quote maps that handlers read and fill in. Apart from setMessage, each
 * accessor just stores or returns its field, so collections are shared by reference and changes
 * made by one step are seen by later steps. Fields start at Java defaults except isAuthority
 * (true), submitType ("1") and three collections that are created empty. PdsVieSumAndRankHandler,
 * for example, reads getVieBillObj and getQuoteData and writes totals and ranks back into the
 * quote rows.
 */
package kd.scm.pds.common.vie;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PdsVieContext {

    /**
     * Null until setView is called; this class never reads it.
     */
    private IFormView view;

    /**
     * Bill whose fields drive ranking: PdsVieSumAndRankHandler reads taxtype, vietype and
     * rankamount from it, so it must be set before that handler runs or the handler fails on a
     * null bill.
     */
    private DynamicObject vieBillObj;
    /**
     * Ids are primitive longs, so an id that was never set reads as 0, not null.
     */
    private long projectId;
    private String bidName;
    private long orgId;
    private long locCurrencyId;
    private long billId;
    private long supplierId;
    private String supplierName;
    private String bidStatus;// 竞价状态
    /**
     * Kept as strings; nothing in this class parses or checks them.
     */
    private String turns;
    private String vieturns;
    private String opinion;
    /**
     * Boolean flags start false, and this class never sets them itself, so a step that relies on
     * one must have it set earlier in the flow.
     */
    private boolean isSucced;
    /**
     * Built only through setMessage, which appends rather than replaces; it stays null until the
     * first non-empty message arrives.
     */
    private String message;
    private boolean isAddTime;
    private boolean isVerify;
    private boolean isCommitOK;

    /**
     * Quote rows grouped under string keys. PdsVieSumAndRankHandler walks every list, reads
     * supplier, purlist.package.id and id from each row, and writes prorank, proamount,
     * protaxamount, pkgrank, pkgamount and pkgtaxamount back onto the same objects. Null until
     * set; the handler treats null and empty alike and does nothing.
     */
    private Map<String, List<DynamicObject>> quoteData;
    /**
     * No initializer, so it is null until setQuoteDataMap is called.
     */
    private Map<String, Map<String, String>> quoteDataMap;
    private Map<String, Map<String, Object>> quoteRank;// 排名相关的特征
    private String vieTechScheme;
    /**
     * Counters start at 0 and are only stored here; nothing in this class increments them.
     */
    private int srcRefreshTimes;
    private int tndRefreshTimes;
    private int autoSaveTimes;
    private int bidtimes;
    private String handleType;
    // 结束竞价涉及的处理
    private Map<String, DynamicObject[]> finishData;
    private String vie_purlist;

    private long timeoutTimes;// 竞价时间
    private long delayTimes;// 延时时间
    private String reduceType;// 降价类型
    private BigDecimal reducePct;// 降价幅度
    private String viePattern;// 竞价模式

    private boolean isAuthority = true;// 权限
    private String submitType = "1";// 协同提交类型
    /**
     * Created empty so callers can add ids without a null check; setSelectSrcentryIds replaces the
     * set rather than merging into it.
     */
    private Set<Long> selectSrcentryIds = new HashSet<>();// 引入已点选询报价单分录行id

    private boolean isNotifySupplier;// 是否通知供应商

    private boolean isBidCountByTurns;// 竞价是否按轮次统计
    private String bidCountType;// 竞价统计字段

    /**
     * Both start empty and non-null, but their setters swap in the caller's instance, so passing
     * null brings null back.
     */
    private List<String> extProperties = new ArrayList<>();// 扩展属性集合
    private Map<String, String> proTypeMap = new HashMap<>();// key：属性fieldname,value:属性集合(type)
    /**
     * Null until setEndDate; the Date is stored and returned by reference, so changing it outside
     * also changes the value this context holds.
     */
    private Date endDate;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public DynamicObject getVieBillObj() {
        return vieBillObj;
    }

    public void setVieBillObj(DynamicObject vieBillObj) {
        this.vieBillObj = vieBillObj;
    }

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

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getTurns() {
        return turns;
    }

    public void setTurns(String turns) {
        this.turns = turns;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public boolean isSucced() {
        return isSucced;
    }

    public void setSucced(boolean isSucced) {
        this.isSucced = isSucced;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Appends instead of overwriting. Input that StringUtils.isEmpty reports as empty is ignored,
     * the first message is stored as is, and later ones are joined with a newline. So
     * setMessage("A") then setMessage("B") leaves getMessage() returning "A\nB". Nothing here can
     * clear the text once it is set.
     */
    public void setMessage(String message) {
        if (StringUtils.isEmpty(message)) {
            return;
        }
        if (this.message == null) {
            this.message = message;
        } else {
            this.message = this.message + '\n' + message;
        }
    }

    public boolean isAddTime() {
        return isAddTime;
    }

    public void setAddTime(boolean isAddTime) {
        this.isAddTime = isAddTime;
    }

    public boolean isVerify() {
        return isVerify;
    }

    public void setVerify(boolean isVerify) {
        this.isVerify = isVerify;
    }

    public String getVieturns() {
        return vieturns;
    }

    public void setVieturns(String vieturns) {
        this.vieturns = vieturns;
    }

    public boolean isCommitOK() {
        return isCommitOK;
    }

    public void setCommitOK(boolean isCommitOK) {
        this.isCommitOK = isCommitOK;
    }

    /**
     * Returns the live map, not a copy, so a handler that changes rows in it changes them for
     * every later step.
     */
    public Map<String, List<DynamicObject>> getQuoteData() {
        return quoteData;
    }

    public void setQuoteData(Map<String, List<DynamicObject>> quoteData) {
        this.quoteData = quoteData;
    }

    public String getBidStatus() {
        return bidStatus;
    }

    public Map<String, Map<String, Object>> getQuoteRank() {
        return quoteRank;
    }

    public void setQuoteRank(Map<String, Map<String, Object>> quoteRank) {
        this.quoteRank = quoteRank;
    }

    public void setBidStatus(String bidStatus) {
        this.bidStatus = bidStatus;
    }

    public String getBidName() {
        return bidName;
    }

    public void setBidName(String bidName) {
        this.bidName = bidName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getLocCurrencyId() {
        return locCurrencyId;
    }

    public void setLocCurrencyId(long locCurrencyId) {
        this.locCurrencyId = locCurrencyId;
    }

    public String getVieTechScheme() {
        return vieTechScheme;
    }

    public void setVieTechScheme(String vieTechScheme) {
        this.vieTechScheme = vieTechScheme;
    }

    public int getSrcRefreshTimes() {
        return srcRefreshTimes;
    }

    public void setSrcRefreshTimes(int srcRefreshTimes) {
        this.srcRefreshTimes = srcRefreshTimes;
    }

    public int getTndRefreshTimes() {
        return tndRefreshTimes;
    }

    public void setTndRefreshTimes(int tndRefreshTimes) {
        this.tndRefreshTimes = tndRefreshTimes;
    }

    public int getAutoSaveTimes() {
        return autoSaveTimes;
    }

    public void setAutoSaveTimes(int autoSaveTimes) {
        this.autoSaveTimes = autoSaveTimes;
    }

    public String getHandleType() {
        return handleType;
    }

    public void setHandleType(String handleType) {
        this.handleType = handleType;
    }

    public Map<String, DynamicObject[]> getFinishData() {
        return finishData;
    }

    public void setFinishData(Map<String, DynamicObject[]> finishData) {
        this.finishData = finishData;
    }

    public Map<String, Map<String, String>> getQuoteDataMap() {
        return quoteDataMap;
    }

    public void setQuoteDataMap(Map<String, Map<String, String>> quoteDataMap) {
        this.quoteDataMap = quoteDataMap;
    }

    public int getBidtimes() {
        return bidtimes;
    }

    public void setBidtimes(int bidtimes) {
        this.bidtimes = bidtimes;
    }

    public String getVie_purlist() {
        return vie_purlist;
    }

    public void setVie_purlist(String vie_purlist) {
        this.vie_purlist = vie_purlist;
    }

    public long getTimeoutTimes() {
        return timeoutTimes;
    }

    public void setTimeoutTimes(long timeoutTimes) {
        this.timeoutTimes = timeoutTimes;
    }

    public long getDelayTimes() {
        return delayTimes;
    }

    public void setDelayTimes(long delayTimes) {
        this.delayTimes = delayTimes;
    }

    public String getReduceType() {
        return reduceType;
    }

    public void setReduceType(String reduceType) {
        this.reduceType = reduceType;
    }

    public BigDecimal getReducePct() {
        return reducePct;
    }

    public void setReducePct(BigDecimal reducePct) {
        this.reducePct = reducePct;
    }

    public String getViePattern() {
        return viePattern;
    }

    public void setViePattern(String viePattern) {
        this.viePattern = viePattern;
    }

    public boolean isAuthority() {
        return isAuthority;
    }

    public void setAuthority(boolean isAuthority) {
        this.isAuthority = isAuthority;
    }

    public String getSubmitType() {
        return submitType;
    }

    public void setSubmitType(String submitType) {
        this.submitType = submitType;
    }

    /**
     * Returns the live set, so adding to it changes the set this context holds.
     */
    public Set<Long> getSelectSrcentryIds() {
        return selectSrcentryIds;
    }

    public void setSelectSrcentryIds(Set<Long> selectSrcentryIds) {
        this.selectSrcentryIds = selectSrcentryIds;
    }

    public boolean isNotifySupplier() {
        return isNotifySupplier;
    }

    public void setNotifySupplier(boolean isNotifySupplier) {
        this.isNotifySupplier = isNotifySupplier;
    }

    public boolean isBidCountByTurns() {
        return isBidCountByTurns;
    }

    public void setBidCountByTurns(boolean isBidCountByTurns) {
        this.isBidCountByTurns = isBidCountByTurns;
    }

    public String getBidCountType() {
        return bidCountType;
    }

    public void setBidCountType(String bidCountType) {
        this.bidCountType = bidCountType;
    }

    public List<String> getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(List<String> extProperties) {
        this.extProperties = extProperties;
    }

    public Map<String, String> getProTypeMap() {
        return proTypeMap;
    }

    public void setProTypeMap(Map<String, String> proTypeMap) {
        this.proTypeMap = proTypeMap;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
