/*
 * Carries the inputs a supplier-selection step needs: IDs and display names for the purchasing
 * project, package, purchase lists, categories, organisations, department, group, business type
 * and provinces, plus amounts, filter sets and boolean switches. It also holds the loaded bill,
 * base-info and pick-scheme entities, a purchase-list query filter and an extension-data hook
 * typed on this class. It performs no calculation or validation. Any field can be set or read in
 * any order, and none is derived from another. Callers fill the fields they have, and downstream
 * code reads only the ones it needs.
 */
package kd.scm.pds.common.selecttool;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.sdk.annotation.SdkPublic;

/**
 * Every property is a plain field with a getter and setter that store and return the reference
 * unchanged, so a list or set passed in or read out stays shared with the caller, and a later
 * change on either side shows on the other.
 */
@SdkPublic
public class SupplierContext extends ExtFilterContext {

	/**
	 * No constructor assigns the primitive ID fields, so projectId, packageId and purlistId read
	 * as 0 until their setters are called.
	 */
	private long projectId;
	
	private long packageId;
	
	private long purlistId;
	
	/**
	 * Held alongside the single purlistId and purlistQFilter; no setter keeps these three
	 * consistent with each other.
	 */
	private List<Long> purlistIds;
	
	private String manageType;// 管理方式
	
	/**
	 * Kept apart from categoryNames; nothing checks that the ID and name lists match in length or
	 * order, and the same holds for the other ID/name pairs below.
	 */
	private List<Long> categoryIds;// 采购品类
	
	private List<String> categoryNames;// 采购品类名称
	
	private List<Long> purorgIds;// 采购组织
	
	private List<String> purorgNames;// 采购组织 名称
	
	private long purdeptId;// 采购部门
	
	private String purdeptName;// 采购部门名称
	
	private String purdeptNum;//采购部门编号 
	
	private long purgroupId;// 采购组
	
	private String purgroupName;// 采购组名称
	
	private long sourceTypeId;// 寻源方式
	
	/**
	 * Both amounts stay null until set, so a caller must check for null before doing BigDecimal
	 * arithmetic on them.
	 */
	private BigDecimal amount;
	
	private BigDecimal taxamount;
	
	/**
	 * Declared as the Boolean wrapper, so it has three states: null when never set, true and
	 * false.
	 */
	private Boolean isSpecial;// 是否专享资源
	
	private long bizTypeId;// 业务类型
	
	private String bizTypeName;// 业务类型名称
	
	/**
	 * These string sets start as null, unlike formalSupplierIds, so readers must check for null
	 * before iterating.
	 */
	private Set<String> supplierType;// 供应商类型
	
	private Set<String> auditStatus;// 审核状态
	
	private Set<String> purchaseType;// 采购属性
	
	/**
	 * A primitive, so it reads false until setSellOff is called; the same default applies to the
	 * other primitive boolean flags.
	 */
	private boolean isSellOff;// 折价供应商
	
	private Set<String> mainNatures;// 集团性质
	
	private Set<String> vendorAttributes;// 企业性质
	
	private List<Long> supplyProvinceIds;// 覆盖省市
	
	private List<String> supplyProvinceNames;// 覆盖省市 名称
	
	private boolean isAllCategory;// 可采品类 是否有包含关系，true：否，false：是（有包含关系）
	
	private boolean isAllProvince;// 覆盖省市 是否有包含关系，true：否，false：是（有包含关系）
	
	private boolean isAllPurorg;// 采购组织
	
	private String excSupplier;// 排除供应商
	
	private List<Long> performanceIds;
	
	private List<String> performanceNames;
	
	private List<Long> supplierStatusIds;
	
	private List<String> supplierStatusNames;
	
	/**
	 * Starts as an empty HashSet, so the getter returns a set that can be added to directly,
	 * unless a caller has passed null to the setter.
	 */
	private Set<Long> formalSupplierIds = new HashSet<Long>();
	
	/**
	 * Typed on SupplierContext itself, so an extension receives this whole context rather than the
	 * base filter context.
	 */
	private IPdsInitExtData<SupplierContext> extData;
	
	/**
	 * This class keeps its own bill entity field, which the overridden getBillObj and setBillObj
	 * use; it is not derived from billId.
	 */
	private DynamicObject billObj;

	private DynamicObject baseInfoObj;// 基础信息单据体dy
	
	private QFilter purlistQFilter;
	
	private DynamicObject pickSchemeObj;//选取方案
	
	private boolean isAllSupplier;// 供应商和供应商品类分组下，所有供应商，且部分是历史
	
	/**
	 * Set independently of billObj, so the two can disagree if only one of them is updated.
	 */
	private long billId;
	
	private DynamicObject toolObj;
	
	private String compkey;// 组件容器标识
	
	private boolean isAddSupplier;//是否是新增供应商
	
	public boolean isAddSupplier() {
		return isAddSupplier;
	}

	public void setAddSupplier(boolean isAddSupplier) {
		this.isAddSupplier = isAddSupplier;
	}

	public long getBillId() {
		return billId;
	}

	public void setBillId(long billId) {
		this.billId = billId;
	}
	
	public String getCompkey() {
		return compkey;
	}

	public void setCompkey(String compkey) {
		this.compkey = compkey;
	}

	public DynamicObject getToolObj() {
		return toolObj;
	}

	public void setToolObj(DynamicObject toolObj) {
		this.toolObj = toolObj;
	}

	public boolean isAllSupplier() {
		return isAllSupplier;
	}

	public void setAllSupplier(boolean isAllSupplier) {
		this.isAllSupplier = isAllSupplier;
	}

	public DynamicObject getPickSchemeObj() {
		return pickSchemeObj;
	}

	public void setPickSchemeObj(DynamicObject pickSchemeObj) {
		this.pickSchemeObj = pickSchemeObj;
	}
	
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

	public long getPurlistId() {
		return purlistId;
	}

	public void setPurlistId(long purlistId) {
		this.purlistId = purlistId;
	}

	public String getManageType() {
		return manageType;
	}

	public void setManageType(String manageType) {
		this.manageType = manageType;
	}

	public List<Long> getCategoryIds() {
		return categoryIds;
	}

	public void setCategoryIds(List<Long> categoryIds) {
		this.categoryIds = categoryIds;
	}
	
	public List<String> getCategoryNames() {
		return categoryNames;
	}

	public void setCategoryNames(List<String> categoryNames) {
		this.categoryNames = categoryNames;
	}
	
	public List<Long> getPurorgIds() {
		return purorgIds;
	}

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
	
	public String getPurdeptNum() {
		return purdeptNum;
	}

	public void setPurdeptNum(String purdeptNum) {
		this.purdeptNum = purdeptNum;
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

	public long getSourceTypeId() {
		return sourceTypeId;
	}

	public void setSourceTypeId(long sourceTypeId) {
		this.sourceTypeId = sourceTypeId;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getTaxamount() {
		return taxamount;
	}

	public void setTaxamount(BigDecimal taxamount) {
		this.taxamount = taxamount;
	}

	/**
	 * Uses a get prefix rather than is because the property is the Boolean wrapper; unboxing a
	 * null result into a primitive boolean throws NullPointerException.
	 */
	public Boolean getIsSpecial() {
		return isSpecial;
	}

	public void setIsSpecial(Boolean isSpecial) {
		this.isSpecial = isSpecial;
	}

	public long getBizTypeId() {
		return bizTypeId;
	}

	public void setBizTypeId(long bizTypeId) {
		this.bizTypeId = bizTypeId;
	}

	public String getBizTypeName() {
		return bizTypeName;
	}

	public void setBizTypeName(String bizTypeName) {
		this.bizTypeName = bizTypeName;
	}

	public Set<String> getSupplierType() {
		return supplierType;
	}

	public void setSupplierType(Set<String> supplierType) {
		this.supplierType = supplierType;
	}

	public Set<String> getAuditStatus() {
		return auditStatus;
	}

	public void setAuditStatus(Set<String> auditStatus) {
		this.auditStatus = auditStatus;
	}

	public Set<String> getPurchaseType() {
		return purchaseType;
	}

	public void setPurchaseType(Set<String> purchaseType) {
		this.purchaseType = purchaseType;
	}

	public boolean isSellOff() {
		return isSellOff;
	}

	public void setSellOff(boolean isSellOff) {
		this.isSellOff = isSellOff;
	}
	
	public Set<String> getMainNatures() {
		return mainNatures;
	}

	public void setMainNatures(Set<String> mainNatures) {
		this.mainNatures = mainNatures;
	}

	public Set<String> getVendorAttributes() {
		return vendorAttributes;
	}

	public void setVendorAttributes(Set<String> vendorAttributes) {
		this.vendorAttributes = vendorAttributes;
	}

	public List<Long> getSupplyProvinceIds() {
		return supplyProvinceIds;
	}

	public void setSupplyProvinceIds(List<Long> supplyProvinceIds) {
		this.supplyProvinceIds = supplyProvinceIds;
	}
	
	public List<String> getSupplyProvinceNames() {
		return supplyProvinceNames;
	}

	public void setSupplyProvinceNames(List<String> supplyProvinceNames) {
		this.supplyProvinceNames = supplyProvinceNames;
	}
	
	public boolean isAllCategory() {
		return isAllCategory;
	}

	public void setAllCategory(boolean isAllCategory) {
		this.isAllCategory = isAllCategory;
	}

	public boolean isAllProvince() {
		return isAllProvince;
	}

	public void setAllProvince(boolean isAllProvince) {
		this.isAllProvince = isAllProvince;
	}
	
	public boolean isAllPurorg() {
		return isAllPurorg;
	}

	public void setAllPurorg(boolean isAllPurorg) {
		this.isAllPurorg = isAllPurorg;
	}
	
	public String getExcSupplier() {
		return excSupplier;
	}

	public void setExcSupplier(String excSupplier) {
		this.excSupplier = excSupplier;
	}
	
	public List<Long> getPerformanceIds() {
		return performanceIds;
	}

	public void setPerformanceIds(List<Long> performanceIds) {
		this.performanceIds = performanceIds;
	}
	
	public List<String> getPerformanceNames() {
		return performanceNames;
	}

	public void setPerformanceNames(List<String> performanceNames) {
		this.performanceNames = performanceNames;
	}
	
	public List<Long> getSupplierStatusIds() {
		return supplierStatusIds;
	}

	public void setSupplierStatusIds(List<Long> supplierStatusIds) {
		this.supplierStatusIds = supplierStatusIds;
	}

	public List<String> getSupplierStatusNames() {
		return supplierStatusNames;
	}

	public void setSupplierStatusNames(List<String> supplierStatusNames) {
		this.supplierStatusNames = supplierStatusNames;
	}

	/**
	 * Returns the live set, so callers that add supplier IDs to it change the context's state with
	 * no setter call.
	 */
	public Set<Long> getFormalSupplierIds() {
		return formalSupplierIds;
	}

	public void setFormalSupplierIds(Set<Long> formalSupplierIds) {
		this.formalSupplierIds = formalSupplierIds;
	}

	public IPdsInitExtData<SupplierContext> getExtData() {
		return extData;
	}

	public void setExtData(IPdsInitExtData<SupplierContext> extData) {
		this.extData = extData;
	}

	public DynamicObject getBaseInfoObj() {
		return baseInfoObj;
	}

	public void setBaseInfoObj(DynamicObject baseInfoObj) {
		this.baseInfoObj = baseInfoObj;
	}
	
	public QFilter getPurlistQFilter() {
		return purlistQFilter;
	}

	public void setPurlistQFilter(QFilter purlistQFilter) {
		this.purlistQFilter = purlistQFilter;
	}
	
	public List<Long> getPurlistIds() {
		return purlistIds;
	}

	public void setPurlistIds(List<Long> purlistIds) {
		this.purlistIds = purlistIds;
	}

	/**
	 * Reads this class's own field without delegating to the superclass, so only a value stored
	 * through this class's setter is returned.
	 */
	@Override
	public DynamicObject getBillObj() {
		return billObj;
	}

	@Override
	public void setBillObj(DynamicObject billObj) {
		this.billObj = billObj;
	}
	
}
