// Stand-in for the maker's scm common module: cost-model quote line handed from a sourcing bill to the cost model.
package kd.scm.common.costmodel;

import java.math.BigDecimal;
import java.util.Map;

public class CostQuoteBillInfo {

    private String srcbillid;
    private String srcentryid;
    private String entryid;
    private String billid;
    private String srcbilltype;
    private String srcbillno;
    private String turnscount;
    private long supplier;
    private String suppliername;
    private long org;
    private long materialid;
    private String material;
    private long currid;
    private long quotecurrid;
    private long exchtypeid;
    private BigDecimal exchrate;
    private String quotation;
    private String entryquotation;
    private long loccurrid;
    private BigDecimal locexchrate;
    private Map<String, ?> extendData;

    public String getSrcbillid() {
        return srcbillid;
    }

    public void setSrcbillid(String srcbillid) {
        this.srcbillid = srcbillid;
    }

    public String getSrcentryid() {
        return srcentryid;
    }

    public void setSrcentryid(String srcentryid) {
        this.srcentryid = srcentryid;
    }

    public String getEntryid() {
        return entryid;
    }

    public void setEntryid(String entryid) {
        this.entryid = entryid;
    }

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }

    public String getSrcbilltype() {
        return srcbilltype;
    }

    public void setSrcbilltype(String srcbilltype) {
        this.srcbilltype = srcbilltype;
    }

    public String getSrcbillno() {
        return srcbillno;
    }

    public void setSrcbillno(String srcbillno) {
        this.srcbillno = srcbillno;
    }

    public String getTurnscount() {
        return turnscount;
    }

    public void setTurnscount(String turnscount) {
        this.turnscount = turnscount;
    }

    public long getSupplier() {
        return supplier;
    }

    public void setSupplier(long supplier) {
        this.supplier = supplier;
    }

    public String getSuppliername() {
        return suppliername;
    }

    public void setSuppliername(String suppliername) {
        this.suppliername = suppliername;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getMaterialid() {
        return materialid;
    }

    public void setMaterialid(long materialid) {
        this.materialid = materialid;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public long getCurrid() {
        return currid;
    }

    public void setCurrid(long currid) {
        this.currid = currid;
    }

    public long getQuotecurrid() {
        return quotecurrid;
    }

    public void setQuotecurrid(long quotecurrid) {
        this.quotecurrid = quotecurrid;
    }

    public long getExchtypeid() {
        return exchtypeid;
    }

    public void setExchtypeid(long exchtypeid) {
        this.exchtypeid = exchtypeid;
    }

    public BigDecimal getExchrate() {
        return exchrate;
    }

    public void setExchrate(BigDecimal exchrate) {
        this.exchrate = exchrate;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public String getEntryquotation() {
        return entryquotation;
    }

    public void setEntryquotation(String entryquotation) {
        this.entryquotation = entryquotation;
    }

    public long getLoccurrid() {
        return loccurrid;
    }

    public void setLoccurrid(long loccurrid) {
        this.loccurrid = loccurrid;
    }

    public BigDecimal getLocexchrate() {
        return locexchrate;
    }

    public void setLocexchrate(BigDecimal locexchrate) {
        this.locexchrate = locexchrate;
    }

    public Map<String, ?> getExtendData() {
        return extendData;
    }

    public void setExtendData(Map<String, ?> extendData) {
        this.extendData = extendData;
    }
}
