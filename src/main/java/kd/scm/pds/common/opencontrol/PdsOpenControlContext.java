/*
 * Mutable state for bid-opening control. It extends the general extension-plugin context with
 * scheme records, package and supplier sets, lookup maps and flags. The facade builds one instance
 * per call and passes it to each plugin in turn, so what one handler writes is seen by the next.
 * Collections start empty rather than null, so handlers can add to them at once. Setters replace
 * the instance outright and will store null. isNeedOpenCtlValidate starts true; a validator that
 * clears it ends the facade's validator loop.
 */
package kd.scm.pds.common.opencontrol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PdsOpenControlContext extends ExtPluginContext{
    /**
     * 基础信息
     */
    private DynamicObject baseInfoObj;
    private DynamicObject aptSchemeObj;
    /**
     * 技术信息
     */
    private DynamicObject tecSchemeObj;
    /**
     * 商务标方案
     */
    private DynamicObject bizSchemeObj;
    /**
     * 开标类型配置 
     */
    private DynamicObject openTypeSchemeObj;
    /**
     * 包集合
     */
    private Set<Long> packageSet = new HashSet<>();

    /**
     * 用于开标方式是"按供应商"--设置开标明细供应商属性：key:投标包，value:供应商集合
     */
    private Map<Long, List<DynamicObject>> supplierMap = new HashMap<>();

    /**
     * 用于开标方式是"按投标人角色"--设置开标明细供应商属性：key:角色，value:供应商集合
     */
    private Map<Long, List<DynamicObject>> bizRoleMap = new HashMap<>();

    /**
     *是否按供应商开标
     */
    private boolean isOpenBySupplier;
    /**
     *供应商联系人
     */
    private DynamicObjectCollection supplierusers = new DynamicObjectCollection();
    /**
     *已存在的开标明细
     */
    private Set<String> existEncryptKeys = new HashSet<>();
    /**
     *已存在的供应商开标明细
     */
    private Set<String> existSupEncryptKeys = new HashSet<>();
    /**
     *已存在的开标信息
     */
    private Set<String> existOpenKeys = new HashSet<>();
    /**
     * Set of supplier ids. Adding the same id twice keeps one entry.
     */
    private Set<Long> existSupplierIds = new HashSet<>();
    /**
     * 开标方式与开标对象类型的对应关系
     */
    private Map<String, Set<Long>> opentypeBidtypeMap = new HashMap<>();
    /**
     * 是否需要清单开标业务控制校验
     */
    private boolean isNeedOpenCtlValidate = true;
    /**
     * 当前开标的投标包
     */
    private Set<Long> openPackageIds = new HashSet<>();
    /**
     * 当前开标的供应商
     */
    private Set<Long> openSupplierIds = new HashSet<>();
    /**
     * 开标方式
     */
    private String openType;
    /**
     * 采购管理类型
     */
    private String manageType;
    /**
     * Map from a Long id to a code string. It stays empty until a handler fills it or setCodeMap
     * replaces it.
     */
    private Map<Long, String> codeMap = new HashMap<>();
    
    /**
     * Leaves every field at its starting value; the facade fills them through setters.
     */
    public PdsOpenControlContext() {

    }
    
    public DynamicObject getBaseInfoObj() {
        return baseInfoObj;
    }
    
    public void setBaseInfoObj(DynamicObject baseInfoObj) {
        this.baseInfoObj = baseInfoObj;
    }
    
    public DynamicObject getAptSchemeObj() {
        return aptSchemeObj;
    }
    
    public void setAptSchemeObj(DynamicObject aptSchemeObj) {
        this.aptSchemeObj = aptSchemeObj;
    }
    
    public DynamicObject getTecSchemeObj() {
        return tecSchemeObj;
    }
    
    public void setTecSchemeObj(DynamicObject tecSchemeObj) {
        this.tecSchemeObj = tecSchemeObj;
    }
    
    public DynamicObject getBizSchemeObj() {
        return bizSchemeObj;
    }
    
    public void setBizSchemeObj(DynamicObject bizSchemeObj) {
        this.bizSchemeObj = bizSchemeObj;
    }
    
    /**
     * Returns the live set, so a handler adds to it directly instead of setting a new one.
     */
    public Set<Long> getPackageSet() {
        return packageSet;
    }
    
    /**
     * Swaps the whole instance. A reference someone got earlier from getPackageSet no longer
     * tracks this field.
     */
    public void setPackageSet(Set<Long> packageSet) {
        this.packageSet = packageSet;
    }
    
    /**
     * Returns the live map, keyed by package id, for handlers to fill in place.
     */
    public Map<Long, List<DynamicObject>> getSupplierMap() {
        return supplierMap;
    }
    
    /**
     * Replaces the map, so entries added earlier through the getter are no longer reachable here.
     */
    public void setSupplierMap(Map<Long, List<DynamicObject>> supplierMap) {
        this.supplierMap = supplierMap;
    }
    
    public Map<Long, List<DynamicObject>> getBizRoleMap() {
        return bizRoleMap;
    }
    
    public void setBizRoleMap(Map<Long, List<DynamicObject>> bizRoleMap) {
        this.bizRoleMap = bizRoleMap;
    }
    
    /**
     * openControlValidate fills this from the project bill through
     * PdsCommonUtils.isOpenBySupplier.
     */
    public boolean isOpenBySupplier() {
        return isOpenBySupplier;
    }
    
    public void setOpenBySupplier(boolean isOpenBySupplier) {
        this.isOpenBySupplier = isOpenBySupplier;
    }
    
    public DynamicObjectCollection getSupplierusers() {
        return supplierusers;
    }
    
    public void setSupplierusers(DynamicObjectCollection supplierusers) {
        this.supplierusers = supplierusers;
    }
    
    public Set<String> getExistEncryptKeys() {
        return existEncryptKeys;
    }
    
    public void setExistEncryptKeys(Set<String> existEncryptKeys) {
        this.existEncryptKeys = existEncryptKeys;
    }

    public Set<String> getExistSupEncryptKeys() {
        return existSupEncryptKeys;
    }
    
    public void setExistSupEncryptKeys(Set<String> existSupEncryptKeys) {
        this.existSupEncryptKeys = existSupEncryptKeys;
    }

    public Set<String> getExistOpenKeys() {
        return existOpenKeys;
    }
    
    public void setExistOpenKeys(Set<String> existOpenKeys) {
        this.existOpenKeys = existOpenKeys;
    }

    public Set<Long> getExistSupplierIds() {
        return existSupplierIds;
    }
    
    public void setExistSupplierIds(Set<Long> existSupplierIds) {
        this.existSupplierIds = existSupplierIds;
    }

    public Map<String, Set<Long>> getOpentypeBidtypeMap() {
        return opentypeBidtypeMap;
    }
    
    public void setOpentypeBidtypeMap(Map<String, Set<Long>> opentypeBidtypeMap) {
        this.opentypeBidtypeMap = opentypeBidtypeMap;
    }
    
    /**
     * openControlValidate checks this after each validator; once it is false, the remaining
     * validators are skipped.
     */
    public boolean isNeedOpenCtlValidate(){
        return isNeedOpenCtlValidate;
    }
    
    /**
     * Set it to false to stop the validator chain early. Nothing in these classes sets it back to
     * true.
     */
    public void setNeedOpenCtlValidate(boolean isNeedOpenCtlValidate){
        this.isNeedOpenCtlValidate = isNeedOpenCtlValidate;
    }
    
    /**
     * openControlValidate stores the caller's set as it is, so this holds the same reference and
     * may be null.
     */
    public Set<Long> getOpenPackageIds() {
        return openPackageIds;
    }
    
    public void setOpenPackageIds(Set<Long> openPackageIds) {
        this.openPackageIds = openPackageIds;
    }
    
    /**
     * openControlValidate fills this from the operation key through
     * PdsOpenControlUtils.getOpenTypeByOpkey.
     */
    public String getOpenType() {
        return openType;
    }
    
    public void setOpenType(String openType) {
        this.openType = openType;
    }
    
    public Set<Long> getOpenSupplierIds() {
        return openSupplierIds;
    }
    
    public void setOpenSupplierIds(Set<Long> openSupplierIds) {
        this.openSupplierIds = openSupplierIds;
    }
    
    public DynamicObject getOpenTypeSchemeObj() {
        return openTypeSchemeObj;
    }

    public void setOpenTypeSchemeObj(DynamicObject openTypeSchemeObj) {
        this.openTypeSchemeObj = openTypeSchemeObj;
    }
    
    /**
     * openControlValidate copies this from the bill's "managetype" field.
     */
    public String getManageType(){
        return manageType;
    }
    
    public void setManageType(String manageType){
        this.manageType = manageType;
    }

    public Map<Long, String> getCodeMap() {
        return codeMap;
    }

    public void setCodeMap(Map<Long, String> codeMap) {
        this.codeMap = codeMap;
    }
}
