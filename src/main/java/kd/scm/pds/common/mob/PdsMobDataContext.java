/*
 * Mutable bag that carries a form view, bill object, target mobile entity number, entry name,
 * excluded fields, suffix, filter, rows and an untyped extension map as one argument. Most
 * accessors are plain get and set calls. Only putExt adds logic, creating the extension map on
 * first use.
 */
package kd.scm.pds.common.mob;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 移动端数据上下文：把 {@code view / billObj / mobEntiry / ...} 集中到一个对象中传递，
 * 新增字段时无需改动使用方的方法签名。
 */
@SdkPublic
public class PdsMobDataContext {

    /** 当前表单 View。 */
    private IFormView view;

    /** 单据数据对象。 */
    private DynamicObject billObj;

    /** 目标移动实体 number。 */
    private String mobEntiry;

    /** 目标子表（分录）名称。 */
    private String entryEntity;

    /** 不需要自动设值的字段集合，默认为空集合。 */
    private Set<String> excludedFields = Collections.emptySet();

    /** 区分不同业务配置的后缀，默认空字符串表示不区分。 */
    private String suffix = "";

    /** 自定义过滤条件。 */
    private QFilter qfilter;

    /** 行数据。 */
    private DynamicObject[] rows;

    /** 扩展槽：携带不需要类型化的临时数据。 */
    private Map<String, Object> extMap;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public String getMobEntiry() {
        return mobEntiry;
    }

    public void setMobEntiry(String mobEntiry) {
        this.mobEntiry = mobEntiry;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public Set<String> getExcludedFields() {
        return excludedFields;
    }

    /**
     * The set is stored as given, so passing null replaces the empty default with null, and later
     * getExcludedFields calls return null.
     */
    public void setExcludedFields(Set<String> excludedFields) {
        this.excludedFields = excludedFields;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Passing null replaces the "" default with null.
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public QFilter getQfilter() {
        return qfilter;
    }

    public void setQfilter(QFilter qfilter) {
        this.qfilter = qfilter;
    }

    public DynamicObject[] getRows() {
        return rows;
    }

    /**
     * The array reference is stored, not copied, so later changes by the caller show through
     * getRows.
     */
    public void setRows(DynamicObject[] rows) {
        this.rows = rows;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    /** 写入扩展槽；key 为 {@code null} 时忽略，槽为 {@code null} 时按需创建。 */
    public void putExt(String key, Object value) {
        if (key == null) {
            return;
        }
        if (extMap == null) {
            // The map is created on first write. A map set through setExtMap is written into
            // directly, so it must accept puts.
            extMap = new HashMap<>(4);
        }
        // A null value is stored like any other value and overwrites an earlier entry for the same
        // key.
        extMap.put(key, value);
    }

    /** 取扩展槽值（槽或 key 为 {@code null} 时返回 {@code null}）。 */
    public Object getExt(String key) {
        // Returns null for both a missing key and a key stored with a null value, so the two cases
        // look the same.
        return extMap == null || key == null ? null : extMap.get(key);
    }
}
