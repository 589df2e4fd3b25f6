/*
 * Carries the state of one expert-selection run: page values copied in by PdsExpertInitContext
 * (project, package, management type, purchasing orgs), the collected expert user ids, and
 * transient cache slots for scheme rows, excluded ids and the scheme filter. Filters such as
 * PdsExpertFilterByInvalidExpert read these values, while members inherited from ExtFilterContext
 * supply the view, parameter map and project object.
 */
package kd.scm.pds.common.expertfilter.selecttool;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.selecttool.IPdsInitExtData;
import kd.scm.pds.common.selecttool.SupplierContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 描述：专家筛选上下文<br>
 */
@SdkPublic
public class ExpertContext extends ExtFilterContext {
    /**
     * Stays 0 until setProjectId runs, and PdsExpertFilterByInvalidExpert uses it directly as the
     * project condition of its query.
     */
    private long projectId;
    // 采购分包ID
    private long packageId;
    // 寻源管理类型
    private String manageType;
    // 采购组织Ids
    private List<Long> purorgIds;
    // 采购组织Names
    private List<String> purorgNames;
    // 采购部门ID
    private long purdeptId;
    // 采购部门名称
    private String purdeptName;
    // 采购组ID
    private long purgroupId;
    // 采购组名称
    private String purgroupName;
    // 专家用户id集合
    private Set<Long> expertUserIds = new HashSet<>(16);

    // 初始化扩展数据对象
    private IPdsInitExtData<SupplierContext> extData;

    /**
     * The cache fields are transient, so Java serialization of the context skips them; they come
     * back null (or false for the flag) and must be filled again.
     */
    private transient DynamicObjectCollection schemeRowsCache;
    private transient Set<Long> excludedExpertIdsCache;
    private transient Set<Long> excludedUserIdsCache;
    private transient QFilter schemeFilterCache;
    /**
     * Kept apart from schemeFilterCache because a cached filter may itself be null; only this flag
     * tells a computed null apart from a filter that was never computed.
     */
    private transient boolean schemeFilterCached;

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getPackageId() {
        return packageId;
    }

    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    public String getManageType() {
        return manageType;
    }

    public void setManageType(String manageType) {
        this.manageType = manageType;
    }

    public List<Long> getPurorgIds() {
        return purorgIds;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through;
     * PdsExpertInitContext fills it in the same order as purorgNames, index by index.
     */
    public void setPurorgIds(List<Long> purorgIds) {
        this.purorgIds = purorgIds;
    }

    public List<String> getPurorgNames() {
        return purorgNames;
    }

    public void setPurorgNames(List<String> purorgNames) {
        this.purorgNames = purorgNames;
    }

    public long getPurdeptId() {
        return purdeptId;
    }

    public void setPurdeptId(long purdeptId) {
        this.purdeptId = purdeptId;
    }

    public String getPurdeptName() {
        return purdeptName;
    }

    public void setPurdeptName(String purdeptName) {
        this.purdeptName = purdeptName;
    }

    public long getPurgroupId() {
        return purgroupId;
    }

    public void setPurgroupId(long purgroupId) {
        this.purgroupId = purgroupId;
    }

    public String getPurgroupName() {
        return purgroupName;
    }

    public void setPurgroupName(String purgroupName) {
        this.purgroupName = purgroupName;
    }

    public Set<Long> getExpertUserIds() {
        return expertUserIds;
    }

    /**
     * Replaces the default empty HashSet by reference rather than merging into it.
     */
    public void setExpertUserIds(Set<Long> expertUserIds) {
        this.expertUserIds = expertUserIds;
    }

    public IPdsInitExtData<SupplierContext> getExtData() {
        return extData;
    }

    public void setExtData(IPdsInitExtData<SupplierContext> extData) {
        this.extData = extData;
    }

    public DynamicObjectCollection getSchemeRowsCache() {
        return schemeRowsCache;
    }

    public void setSchemeRowsCache(DynamicObjectCollection schemeRowsCache) {
        this.schemeRowsCache = schemeRowsCache;
    }

    public Set<Long> getExcludedExpertIdsCache() {
        return excludedExpertIdsCache;
    }

    public void setExcludedExpertIdsCache(Set<Long> excludedExpertIdsCache) {
        this.excludedExpertIdsCache = excludedExpertIdsCache;
    }

    public Set<Long> getExcludedUserIdsCache() {
        return excludedUserIdsCache;
    }

    public void setExcludedUserIdsCache(Set<Long> excludedUserIdsCache) {
        this.excludedUserIdsCache = excludedUserIdsCache;
    }

    public QFilter getSchemeFilterCache() {
        return schemeFilterCache;
    }

    /**
     * Marks the filter as cached even when the value passed is null; e.g.
     * setSchemeFilterCache(null) makes isSchemeFilterCached return true while getSchemeFilterCache
     * still returns null.
     */
    public void setSchemeFilterCache(QFilter schemeFilterCache) {
        this.schemeFilterCache = schemeFilterCache;
        this.schemeFilterCached = true;
    }

    public boolean isSchemeFilterCached() {
        return schemeFilterCached;
    }
}
