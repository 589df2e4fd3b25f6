/*
 * Static helpers for negotiation and quote bills, sharing no state between calls. They collect
 * entry, purchase-list and package ids from a bill's template components, and total the bill's
 * non-discarded purchase-list amounts and save them on the bill. They also find the audited
 * projects where the current user holds either of two business roles, and build a
 * project-and-supplier filter from a form. Field values are copied between bills through
 * field-mapper settings. Tiered sub-entry rows are copied from a quote entry row to a negotiation
 * entry row, with writeBackTieredSubEntry reloading the source rows through
 * loadSubEntryFromComponent when the in-memory row has none.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class TndQuoteUtil {
    
    /**
     * 获取关联单据的分录id
     * @param tndQuoteObj   单据
     * @param entryIds  用于传送分录id
     * @param purlistIds  用于传送采购清单id
     * @param packageIds  用于传送标包id
     */
    public static void getQuoteBillEntryId(DynamicObject tndQuoteObj, Set<Long> entryIds, Set<Long> purlistIds, Set<Long> packageIds) {

        // Without a template there are no component keys, so the caller's output sets are left as
        // they were passed in.
        DynamicObject template = tndQuoteObj.getDynamicObject("template");
        if(null == template) {
            return;
        }
        // Component keys come from the bill's template entries; only keys that are also
        // purchase-list components are loaded below.
        List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(tndQuoteObj);
        
        Set<String> purlistCompKeyList = TemplateUtil.getPurListCompKeySet();
        
        DynamicObject compObj = null;
        for (String compKey : compKeyList) {
            if(!purlistCompKeyList.contains(compKey)){
                continue;
            }
            
            // The filter ties the component record to this bill's primary key (passed as a string)
            // and the component key; only id and each entry row's purlist and package references
            // are loaded.
            QFilter filter = TemplateUtil.getComponentQfilter(tndQuoteObj.getPkValue() + "", compKey);
            
            StringBuilder selectFields = new StringBuilder();
            
            selectFields.append("id")
            .append(',').append("entryentity").append('.').append("purlist")
            .append(',').append("entryentity").append('.').append("package");
            
            compObj = BusinessDataServiceHelper.loadSingle(compKey, selectFields.toString(), new QFilter[]{filter});
            
            // A null result means this component has no record for the bill, so it adds nothing.
            if(null == compObj){
                continue;
            }
            
            DynamicObjectCollection rows = null;
            //注冊组件的分录为标准分录实体命名，因此key是固定的。
            DynamicProperty property = compObj.getDynamicObjectType().getProperty("entryentity");
            // Components whose type has no entry named entryentity are skipped rather than read.
            if(null == property){
                continue;
            }
            rows = compObj.getDynamicObjectCollection("entryentity"); 
            
            for (DynamicObject row : rows) {
                // The sets are supplied by the caller and accumulate across every matching
                // component, so repeated ids collapse into one element.
                entryIds.add(row.getLong("id"));
                purlistIds.add(SrmCommonUtil.getPkValue(row.getDynamicObject("purlist")));
                packageIds.add(SrmCommonUtil.getPkValue(row.getDynamicObject("package")));
            }
        }
    }
    
    
    /**
     * 计算关联采购清单总金额
     */
    public static Map<String, BigDecimal> calcTotalAmount(String entityName, long billId){
        // Both keys start at zero, so callers always get sumamount and sumtaxamount even when no
        // purchase-list rows match.
        Map<String, BigDecimal> resultMap = new HashMap<>();
        resultMap.put("sumamount", BigDecimal.ZERO);
        resultMap.put("sumtaxamount", BigDecimal.ZERO);

        // Only rows whose parentid equals the bill id and whose isdiscarded flag is "0" are
        // counted.
        QFilter purlistFilter = new QFilter("parentid", QCP.equals, billId + "")
                .and("isdiscarded", QCP.equals, "0");
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("amount");
        selectFields.append(",");
        selectFields.append("taxamount");
        selectFields.append(",");
        selectFields.append("currency");

        DynamicObjectCollection purlistObjs = QueryServiceHelper.query("src_purlistf7", selectFields.toString(),
                new QFilter[] {purlistFilter});

        // With no matching rows the method returns zeros and neither loads nor saves the bill, so
        // its stored totals are left unchanged.
        if(purlistObjs == null || purlistObjs.size() == 0) {
            return resultMap;
        }

        // Zero means no currency was found; after the loop it holds the currency of the last row
        // read. For example, rows (100, 113, currency 7) and (50, 56.5, currency 7) give 150,
        // 169.5 and currency 7.
        Long currencyId = 0L;
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        for (DynamicObject purlistObj : purlistObjs) {
            sumAmount = sumAmount.add(purlistObj.getBigDecimal("amount"));
            sumTaxAmount = sumTaxAmount.add(purlistObj.getBigDecimal("taxamount"));
            currencyId = purlistObj.getLong("currency");
        }
        // The bill is loaded with only the currency, project and the two total fields before the
        // new sums are set on it.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), entityName,
                             "currency,project,sumamount,sumtaxamount");
        billObj.set("sumamount", sumAmount);
        billObj.set("sumtaxamount", sumTaxAmount);

        // Fallback: when the rows give no currency and the bill has none, the project's currency
        // is used.
        if(currencyId == 0L && billObj.getDynamicObject("currency") == null) {
            currencyId = billObj.getLong("project.currency.id");
        }
        
        // If no currency is found anywhere, the bill's currency field is not touched.
        if(currencyId != 0L) {
            billObj.set("currency", currencyId);
        }

        // The saved totals and the returned map hold the same two values.
        SaveServiceHelper.save(new DynamicObject[] {billObj});
        resultMap.put("sumamount", sumAmount);
        resultMap.put("sumtaxamount", sumTaxAmount);
        return resultMap;
    }
    
    /**
     * @Description 获取当前代理采购的项目id
     */
    public static Set<Long> getAgentProjectIds(){
        // Matches clarify-member rows where the current user is the bidder, the business-role
        // number is one of the two codes, and the project is in audited status; the stream
        // collects distinct project ids, so the set is empty when nothing matches.
        QFilter qfilters = new QFilter("bidder", QCP.equals, RequestContext.get().getCurrUserId());
        Set<String> bizRoles = new HashSet<>(2);
        bizRoles.add("SYS001");
        bizRoles.add("SYS018");
        qfilters.and("bizrole.number",QCP.in,bizRoles);
        qfilters.and("project.billstatus",QCP.equals,BillStatusEnum.AUDIT.getVal());
        DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", "project.id", qfilters.toArray());
        Set<Long> projectIds = rows.stream().map(e -> e.getLong("project.id")).collect(Collectors.toSet());
        return projectIds;
    }
    
    
    /**
     * 项目和供应商过滤条件
     * @param view  表单视图
     * @return 过滤条件
     */
    public static QFilter getProjectAndSupplierFilter(IFormView view) {
        // Both conditions come from the view's current data entity and are joined with AND; the
        // project and supplier values are passed through SrmCommonUtil.getPkValue.
        QFilter qfilter = new QFilter("project", QCP.equals, SrmCommonUtil.getPkValue(
                view.getModel().getDataEntity().getDynamicObject("project")));
        qfilter.and("supplier", QCP.equals, SrmCommonUtil.getPkValue(
                view.getModel().getDataEntity().getDynamicObject("supplier")));
        return qfilter;
    }
    
    
    /**
     * 识别字段映射关系，复制对象中的值
     * @param sourceBillObj   源单据
     * @param targetBillObj 目标单据
     */
    public static void copyDynamicObjectValue(DynamicObject sourceBillObj, DynamicObject targetBillObj) {
        
            // A src_purlist source is mapped as src_project, so the mapper lookup and the reload
            // below both use src_project with the purchase list's primary key.
            String sourceEntity = sourceBillObj.getDataEntityType().getName();
            if("src_purlist".equals(sourceEntity)){
                sourceEntity = "src_project";
            }
            
            // No mapped properties means there is nothing to copy.
            List<String> properties = PdsCommonUtils.getPropertiesFromFieldMapper2(sourceEntity, targetBillObj.getDataEntityType().getName());
            if(null == properties || properties.size() == 0){
                return;
            }
            Set<String> excludedFields = new HashSet<>();
            // Values are copied from a fresh database load of the source, not from the in-memory
            // object that was passed in.
            DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(sourceBillObj.getPkValue(), sourceEntity);
            
            PdsCommonUtils.copyDynamicObjectValue2(projectObj, targetBillObj, properties, excludedFields, -1, "");
    }
    
    /**
     * 识别字段映射关系，复制对象中的值
     * @param sourceBillObj   源单据
     * @param targetBillObj 目标单据
     */
    public static void copyDynamicObjectValueByTarget(DynamicObject sourceBillObj, DynamicObject targetBillObj) {
        if(null == sourceBillObj || null == targetBillObj){
            return;
        }
        
        // Finds enabled mapper settings for the target entity that have enabled entries, ordered
        // by number; each row names a candidate source entity.
        QFilter qfilter = new QFilter("targetbill", QCP.equals, targetBillObj.getDataEntityType().getName());
        qfilter.and("enable", QCP.equals, "1");
        qfilter.and("entryentity.entryenable", QCP.equals, "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("pds_fieldmapper", "sourcebill.number", qfilter.toArray(), "number");
        
        long billId = PdsCommonUtils.object2Long(sourceBillObj.getPkValue());
        
        // Each source entity that holds a record with the source primary key is copied in turn, so
        // a later mapper can overwrite fields set by an earlier one.
        for (DynamicObject row : rows) {
            String sourceEntity = row.getString("sourcebill.number");
            
            if(QueryServiceHelper.exists(sourceEntity, new QFilter[]{new QFilter("id",QCP.equals, billId) })){
                List<String> properties = PdsCommonUtils.getPropertiesFromFieldMapper2(sourceEntity, targetBillObj.getDataEntityType().getName());
                if(null == properties || properties.size() == 0){
                    // An existing source with no mapped properties stops the whole loop, and later
                    // mapper rows are not tried.
                    break;
                }
                DynamicObject billObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), sourceEntity);
                
                Set<String> excludedFields = new HashSet<>();
                PdsCommonUtils.copyDynamicObjectValue2(billObj, targetBillObj, properties, excludedFields, -1, "");
            }
        }
    }
    
    /**
     * 将阶梯子分录从报价单分录回写到谈判/竞价单分录。
     *
     * 报价单分录在内存中没有子分录数据时，从组件数据库中回读其子分录。
     *
     * @param negEntryRow 谈判/竞价单当前分录行（DynamicObject，含 subentryentity 列）
     * @param quoteEntryRow 报价单对应分录行（DynamicObject，含 subentryentity 列）
     */
    public static void writeBackTieredSubEntry(DynamicObject negEntryRow, DynamicObject quoteEntryRow) {
        // Either row missing means there is nothing to write, and the target is left unchanged.
        if (negEntryRow == null || quoteEntryRow == null) {
            return;
        }

        DynamicObjectCollection negSubEntryRows = null;
        // A target row without a subentryentity property is left untouched; getting the collection
        // failing is treated as that case.
        try {
            negSubEntryRows = negEntryRow.getDynamicObjectCollection("subentryentity");
        } catch (Exception e) {
            return;
        }
        if (negSubEntryRows == null) {
            return;
        }

        // 先清空谈判单分录中的旧子分录数据，准备写入新的阶梯子分录
        negSubEntryRows.clear();

        // 尝试从内存中的 DynamicObject 读取 subentryentity
        DynamicObjectCollection quoteSubEntryRows = null;
        try {
            quoteSubEntryRows = quoteEntryRow.getDynamicObjectCollection("subentryentity");
        } catch (Exception e) {
            // 内存中可能没有 subentryentity 属性，回退到从数据库加载
            quoteSubEntryRows = null;
        }

        // 如果内存中没有子分录数据，则从组件数据库回读
        if (quoteSubEntryRows == null || quoteSubEntryRows.isEmpty()) {
            // When the quote row has no sub-entry rows in memory, they are reloaded from its saved
            // component record.
            quoteSubEntryRows = loadSubEntryFromComponent(quoteEntryRow);
        }
        // The target sub-entries have already been cleared, so with no source rows the target ends
        // up empty.
        if (quoteSubEntryRows == null || quoteSubEntryRows.isEmpty()) {
            return;
        }

        // 优先使用目标子分录模板字段列表
        List<String> subEntryProperties = null;
        // A throwaway row is added only to read the target sub-entry's property list, then removed
        // so it does not stay as an extra row.
        DynamicObject negSubTemplate = negSubEntryRows.addNew();
        subEntryProperties = kd.scm.common.util.DynamicObjectUtil.getDynamicAllProperties(negSubTemplate);
        negSubEntryRows.clear();

        // 目标子分录无字段时退化为按源行字段补列
        if (subEntryProperties == null || subEntryProperties.isEmpty()) {
            // If the target sub-entry yields no properties, the first source row's properties are
            // used instead.
            subEntryProperties = kd.scm.common.util.DynamicObjectUtil.getDynamicAllProperties(quoteSubEntryRows.get(0));
        }
        if (subEntryProperties == null || subEntryProperties.isEmpty()) {
            return;
        }

        // The id is excluded so the new rows do not take the source rows' ids.
        Set<String> excludedFields = new HashSet<>();
        excludedFields.add("id");

        // Sequence numbers start at 1 and rise per copied row, so three source rows pass 1, 2 and
        // 3.
        int seq = 1;
        for (DynamicObject quoteSubRow : quoteSubEntryRows) {
            DynamicObject newSubRow = negSubEntryRows.addNew();
            PdsCommonUtils.copyDynamicObjectValue(quoteSubRow, newSubRow, subEntryProperties, excludedFields, seq++);
        }
    }

    /**
     * 当内存中的 DynamicObject 没有 subentryentity 数据时，
     * 通过分录行关联的父单据（组件对象）从数据库回读子分录数据。
     *
     * @param quoteEntryRow 报价单（或谈判单）的分录行
     * @return 子分录集合，未查询到则返回 null
     */
    private static DynamicObjectCollection loadSubEntryFromComponent(DynamicObject quoteEntryRow) {
        // Any failure in the lookup returns null, which the caller treats as having no source
        // rows.
        try {
            // 1) 取分录行自身 id
            long entryId = quoteEntryRow.getLong("id");
            // An id of 0 can never match a saved entry row, so the lookup stops here.
            if (entryId == 0) {
                return null;
            }

            // 尝试从父对象获取实体 key 和主键
            String compKey = null;
            long compId = 0;
            DynamicObject parent = null;
            try {
                // The entry row's parent is expected to be the component bill; a failed cast is
                // swallowed and the field fallback below is used.
                parent = (DynamicObject) quoteEntryRow.getParent();
            } catch (Exception e) {
                // 无法获取父对象，跳过
            }
            if (parent != null) {
                try {
                    compKey = parent.getDataEntityType().getName();
                    Object pk = parent.getPkValue();
                    if (pk != null) {
                        // The primary key is parsed from its string form; if parsing fails, the
                        // component key may already be set while compId stays 0 and is filled from
                        // parentid.
                        compId = Long.parseLong(pk.toString());
                    }
                } catch (Exception e) {
                    // parent 不可用
                }
            }

            // 父对象不可用时，从 entitykey 和 parentid 字段获取
            if (compKey == null || compKey.isEmpty()) {
                // Each of the two values falls back on its own to the row's entitykey or parentid
                // field, whichever the parent did not supply.
                try {
                    compKey = quoteEntryRow.getString("entitykey");
                } catch (Exception e) {
                    // 忽略
                }
            }
            if (compId == 0) {
                try {
                    compId = quoteEntryRow.getLong("parentid");
                } catch (Exception e) {
                    // 忽略
                }
            }

            // Both the entity key and a non-zero id are needed to load the component.
            if (compKey == null || compKey.isEmpty() || compId == 0) {
                return null;
            }

            // 2) 从数据库加载父单据（组件）
            DynamicObject compObj = BusinessDataServiceHelper.loadSingle(compId, compKey);
            if (compObj == null) {
                return null;
            }

            // 3) 定位对应分录行并返回其 subentryentity
            DynamicObjectCollection entryRows = compObj.getDynamicObjectCollection("entryentity");
            if (entryRows == null || entryRows.isEmpty()) {
                return null;
            }
            // This is a linear search by entry id; the returned collection belongs to the freshly
            // loaded component, not to the row that was passed in.
            for (DynamicObject row : entryRows) {
                if (row.getLong("id") == entryId) {
                    return row.getDynamicObjectCollection("subentryentity");
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
