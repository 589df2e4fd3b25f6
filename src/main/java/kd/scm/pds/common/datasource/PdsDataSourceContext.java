/*
 * Carries the inputs for one data-source run as a mutable, serializable bean. It holds the config
 * and bill DynamicObjects, the target entry row, the form view, a set of key and type strings, a
 * common QFilter plus a list of match filters, a field map and a raw parameter JSON string.
 * Callers fill it through setters and read it back through getters, and no method computes
 * anything. Only the match filters and field maps guard against null, so any other getter can
 * return null until its setter has run.
 */
package kd.scm.pds.common.datasource;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PdsDataSourceContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject config;

    private DynamicObject targetEntry;

    private DynamicObject billObj;

    /**
     * Transient, so Java serialization skips it and it reads back as null on a deserialized copy;
     * code that runs after such a round-trip must set the view again.
     */
    private transient IFormView view;

    private String mainBill;

    private String targetEntryKey;

    private String targetType;

    private String srcBizObject;

    private String srcEntryKey;

    private String sourceKey;

    private String mainKey;

    private QFilter commonFilter;

    /**
     * Starts as the shared immutable empty list, so adding to the result of getMatchFilters before
     * setMatchFilters has run throws UnsupportedOperationException.
     */
    private List<QFilter> matchFilters = Collections.emptyList();

    private Map<String, String> fieldMaps = Collections.emptyMap();

    private String paramJson;

    public DynamicObject getConfig() {
        return config;
    }

    public void setConfig(DynamicObject config) {
        this.config = config;
    }

    public DynamicObject getTargetEntry() {
        return targetEntry;
    }

    public void setTargetEntry(DynamicObject targetEntry) {
        this.targetEntry = targetEntry;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getMainBill() {
        return mainBill;
    }

    public void setMainBill(String mainBill) {
        this.mainBill = mainBill;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }

    public void setTargetEntryKey(String targetEntryKey) {
        this.targetEntryKey = targetEntryKey;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getSrcBizObject() {
        return srcBizObject;
    }

    public void setSrcBizObject(String srcBizObject) {
        this.srcBizObject = srcBizObject;
    }

    public String getSrcEntryKey() {
        return srcEntryKey;
    }

    public void setSrcEntryKey(String srcEntryKey) {
        this.srcEntryKey = srcEntryKey;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public String getMainKey() {
        return mainKey;
    }

    public void setMainKey(String mainKey) {
        this.mainKey = mainKey;
    }

    public QFilter getCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(QFilter commonFilter) {
        this.commonFilter = commonFilter;
    }

    public List<QFilter> getMatchFilters() {
        return matchFilters;
    }

    public void setMatchFilters(List<QFilter> matchFilters) {
        // Null becomes the immutable empty list; any other list is kept as the same reference, so
        // later changes the caller makes to it are seen here.
        this.matchFilters = matchFilters == null ? Collections.<QFilter>emptyList() : matchFilters;
    }

    public Map<String, String> getFieldMaps() {
        return fieldMaps;
    }

    public void setFieldMaps(Map<String, String> fieldMaps) {
        // Same null rule as the match filters: null becomes the immutable empty map, otherwise the
        // caller's map itself is stored.
        this.fieldMaps = fieldMaps == null ? Collections.<String, String>emptyMap() : fieldMaps;
    }

    public String getParamJson() {
        return paramJson;
    }

    public void setParamJson(String paramJson) {
        this.paramJson = paramJson;
    }
}
