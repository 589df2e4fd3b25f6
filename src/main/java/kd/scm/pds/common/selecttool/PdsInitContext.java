/*
 * Fills a SupplierContext from the open form so supplier selection can run on it. initContext
 * takes the model's data entity, stores it as the tool object and passes it to the init steps in a
 * fixed sequence. Each step copies one group into the context: project, materials and categories,
 * purchase org, supplier, province, status, performance and other settings. Most steps map a
 * multi-base-data field's rows through fbasedataid to an id list and a name list, while single
 * values come from the bill. The context's view and model must be set before initContext runs.
 */
package kd.scm.pds.common.selecttool;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

public class PdsInitContext implements IPdsInitContext<SupplierContext> {

	private static final long serialVersionUID = 1L;

	@Override
	public void initContext(SupplierContext context) {
		DynamicObject billObj = context.getView().getModel().getDataEntity();
		context.setToolObj(billObj);
		initProject(context, billObj);
		initCategory(context, billObj);
		initPurOrg(context, billObj);
		initSupplier(context, billObj);
		initSupplyProvince(context, billObj);
		initSupplierStatus(context, billObj);
		initPerformance(context, billObj);
		initOtherInfo(context, billObj);
	}

	/**
	 * Single-valued project fields are read from the bill by dotted property paths such as
	 * project.id and biztype.name.
	 */
	public void initProject(SupplierContext context, DynamicObject billObj) {
		context.setProjectId(billObj.getLong("project.id"));
		// packageid and purlistid come from the context's parameter map, not the bill. The map is
		// dereferenced without a check, so it must be present, and object2Long converts each entry
		// to a long.
		context.setPackageId(PdsCommonUtils.object2Long(context.getParamMap().get("packageid")));
		context.setPurlistId(PdsCommonUtils.object2Long(context.getParamMap().get("purlistid")));
		context.setManageType(billObj.getString("managetype"));
		context.setSourceTypeId(billObj.getLong("sourcetype.id"));
		context.setAmount(billObj.getBigDecimal("amount"));
		context.setIsSpecial(Boolean.valueOf(billObj.getBoolean("isspecial")));
		context.setBizTypeId(billObj.getLong("biztype.id"));
		context.setBizTypeName(billObj.getString("biztype.name"));
	}

	public void initCategory(SupplierContext context, DynamicObject billObj) {
		// Purlist ids take the selected material ids when any are chosen. Otherwise each selected
		// purlist row gives the material id behind it, so both branches store material ids. For
		// example, no materials and two purlist rows give the two rows' material ids.
		List<Long> materialIds = ((DynamicObjectCollection) context.getView().getModel().getValue("material")).stream().map(row -> {
		    return Long.valueOf(row.getLong("fbasedataid.id"));
		}).collect(Collectors.toList());
		if (materialIds != null && materialIds.size() > 0) {
		    context.setPurlistIds(materialIds);
		} else {
		    List<Long> purlistIds = ((DynamicObjectCollection) context.getView().getModel().getValue("purlist")).stream().map(row -> {
	            return Long.valueOf(row.getLong("fbasedataid.material.id"));
	        }).collect(Collectors.toList());
	        context.setPurlistIds(purlistIds);
		}
		
		
		// Ids and names are collected in two passes over the same category collection, so position
		// i in both lists refers to the same selected row.
		List<Long> categoryIds = ((DynamicObjectCollection)context.getView().getModel().getValue("category")).stream().map(row -> {
            return Long.valueOf(row.getLong("fbasedataid.id"));
        }).collect(Collectors.toList());
        context.setCategoryIds(categoryIds);
        List<String> categorynames = ((DynamicObjectCollection)context.getView().getModel().getValue("category")).stream().map(row -> {
            return row.getString("fbasedataid.name");
        }).collect(Collectors.toList());
        context.setCategoryNames(categorynames);
        
        // Multi-select combo fields are read as sets of selected values, and isallcategory is kept
        // as a separate flag beside the category list.
        context.setPurchaseType(PdsCommonUtils.getMulComboFieldValue(context.getView().getModel(), "purchasetype"));
        context.setAuditStatus(PdsCommonUtils.getMulComboFieldValue(context.getView().getModel(), "auditstatus"));
        context.setAllCategory(Boolean.valueOf(billObj.getBoolean("isallcategory")));
	}

	public void initPurOrg(SupplierContext context, DynamicObject billObj) {
		// Purchase orgs follow the same parallel id and name pattern. Department and group are
		// single references read from the bill by id and name, plus number for the department.
		List<Long> purorgIds = ((DynamicObjectCollection)context.getView().getModel().getValue("purorg")).stream().map(row -> {
            return Long.valueOf(row.getLong("fbasedataid.id"));
        }).collect(Collectors.toList());
        context.setPurorgIds(purorgIds);
        List<String> purorgnames = ((DynamicObjectCollection)context.getView().getModel().getValue("purorg")).stream().map(row -> {
            return row.getString("fbasedataid.name");
        }).collect(Collectors.toList());
        context.setPurorgNames(purorgnames);
        
        context.setPurdeptId(billObj.getLong("purdept.id"));
        context.setPurdeptName(billObj.getString("purdept.name"));
        context.setPurdeptNum(billObj.getString("purdept.number"));
        context.setPurgroupId(billObj.getLong("purgroup.id"));
        context.setPurgroupName(billObj.getString("purgroup.name"));
        context.setAllPurorg(Boolean.valueOf(billObj.getBoolean("isallpurorg")));
	}

	public void initSupplier(SupplierContext context, DynamicObject billObj) {
		Set<String> suppliertype = PdsCommonUtils.getMulComboFieldValue(context.getView().getModel(), "suppliertype");
	    // Supplier type is set only when at least one value is selected, so an empty selection
	    // leaves the context's existing value untouched. The set is read again for the setter.
	    if (!CollectionUtils.isEmpty(suppliertype)) {
	        context.setSupplierType(PdsCommonUtils.getMulComboFieldValue(context.getView().getModel(), "suppliertype"));
	    }
	   
	    // Unlike supplier type, vendor attributes and the remaining supplier values are set even
	    // when empty.
	    context.setVendorAttributes(PdsCommonUtils.getMulComboFieldValue(context.getView().getModel(), "vendorattribute"));
	    context.setSellOff(Boolean.valueOf(billObj.getBoolean("isselloff")));
	    context.setExcSupplier(billObj.getString("excsupplier"));
	}

	public void initSupplyProvince(SupplierContext context, DynamicObject billObj) {
		// Supply provinces build parallel id and name lists, and isallprovince is stored beside
		// them as its own flag.
		List<Long> supplyprovinceIds = ((DynamicObjectCollection)context.getView().getModel().getValue("supplyprovince")).stream().map(row -> {
            return Long.valueOf(row.getLong("fbasedataid.id"));
        }).collect(Collectors.toList());
        context.setSupplyProvinceIds(supplyprovinceIds);
        List<String> supplyProvinceNames = ((DynamicObjectCollection)context.getView().getModel().getValue("supplyprovince")).stream().map(row -> {
            return row.getString("fbasedataid.name");
        }).collect(Collectors.toList());
        context.setSupplyProvinceNames(supplyProvinceNames);
        
        context.setAllProvince(Boolean.valueOf(billObj.getBoolean("isallprovince")));
	}

	public void initSupplierStatus(SupplierContext context, DynamicObject billObj) {
		// Supplier status, and performance below, use the same two-pass id and name mapping and
		// have no all-selected flag.
		List<Long> supplierStatusIds = ((DynamicObjectCollection)context.getView().getModel().getValue("supplier_status")).stream().map(row -> {
            return Long.valueOf(row.getLong("fbasedataid.id"));
        }).collect(Collectors.toList());
        context.setSupplierStatusIds(supplierStatusIds);
        List<String> supplierstatusNames = ((DynamicObjectCollection)context.getView().getModel().getValue("supplier_status")).stream().map(row -> {
            return row.getString("fbasedataid.name");
        }).collect(Collectors.toList());
        context.setSupplierStatusNames(supplierstatusNames);
	}

	public void initPerformance(SupplierContext context, DynamicObject billObj) {
		List<Long> performanceIds = ((DynamicObjectCollection)context.getView().getModel().getValue("performance")).stream().map(row -> {
            return Long.valueOf(row.getLong("fbasedataid.id"));
        }).collect(Collectors.toList());
        context.setPerformanceIds(performanceIds);
        List<String> performanceNames = ((DynamicObjectCollection)context.getView().getModel().getValue("performance")).stream().map(row -> {
            return row.getString("fbasedataid.name");
        }).collect(Collectors.toList());
        context.setPerformanceNames(performanceNames);
	}

	public void initOtherInfo(SupplierContext context, DynamicObject billObj) {
		// mainnature is read as the set of selected combo values.
		context.setMainNatures(PdsCommonUtils.getMulComboFieldValue(context.getView().getModel(), "mainnature"));
		// expertcount is cast to Integer and unboxed, so the model must hold a non-null Integer. A
		// 0 is replaced by 10000, e.g. 0 becomes 10000 while 5 stays 5.
		context.setRandomCount(((Integer)context.getView().getModel().getValue("expertcount")).intValue());
		if (context.getRandomCount() == 0) {
			context.setRandomCount(10000);
		}
	}

}
