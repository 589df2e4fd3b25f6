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

    public void setSrcbillid(String srcbillid) {
        this.srcbillid = srcbillid;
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

    public void setBillid(String billid) {
        this.billid = billid;
    }

    public String getSrcbilltype() {
        return srcbilltype;
    }

    public void setSrcbilltype(String srcbilltype) {
        this.srcbilltype = srcbilltype;
    }

    public void setSrcbillno(String srcbillno) {
        this.srcbillno = srcbillno;
    }

    public void setTurnscount(String turnscount) {
        this.turnscount = turnscount;
    }

    public void setSupplier(long supplier) {
        this.supplier = supplier;
    }

    public void setSuppliername(String suppliername) {
        this.suppliername = suppliername;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public void setMaterialid(long materialid) {
        this.materialid = materialid;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public void setCurrid(long currid) {
        this.currid = currid;
    }

    public void setQuotecurrid(long quotecurrid) {
        this.quotecurrid = quotecurrid;
    }

    public void setExchtypeid(long exchtypeid) {
        this.exchtypeid = exchtypeid;
    }

    public void setExchrate(BigDecimal exchrate) {
        this.exchrate = exchrate;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public void setEntryquotation(String entryquotation) {
        this.entryquotation = entryquotation;
    }

    public void setLoccurrid(long loccurrid) {
        this.loccurrid = loccurrid;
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
