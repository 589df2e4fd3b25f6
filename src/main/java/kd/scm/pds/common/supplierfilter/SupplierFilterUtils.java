/*
 * Builds the supplier query filter for a supplier-selection view from supplier-library filter
 * schemes, and can pick invited suppliers at random by per-scheme quotas. getSupplierQFilter gets
 * its schemes from the context's pick-scheme entry rows or by querying schemes that match the
 * view. It loads the full scheme entities and, for each one, fills the shared SupplierContext in
 * this order: setQueryConditionVisible sets the data types, getSupplierQFilterByScheme builds the
 * conditions, and buildSupplierQFilter with linkSupplierQFilter merges them into the context's
 * ultimate filter. The remaining helpers decide whether suppliers are queried automatically, map a
 * system parameter to the invited supplier entity, and set filters and ordering on F7 supplier
 * lists.
 */
package kd.scm.pds.common.supplierfilter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.expertfilter.schemefilter.ExpertSchemeContext;
import kd.scm.pds.common.extfilter.ExtFilterFactory;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.FilterGridUtils;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.extfilter.PdsQFilterHelper;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.selecttool.PdsSelectUtils;
import kd.scm.pds.common.selecttool.SupplierContext;
import kd.scm.pds.common.supplierscheme.SupplierSchemeUtils;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.RandomUtils;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * Holds only static methods and keeps no fields; all working state lives in the SupplierContext or
 * ExpertSchemeContext passed in.
 */
public class SupplierFilterUtils {

    /**
     * 取得供应商qfilter
     */
    public static void getSupplierQFilter(IFormView view, SupplierContext context) {

        // 取得初始供应商库选择字段值
        List<DynamicObject> schemeObjs = new ArrayList<>(4);
        // Quota of suppliers to invite per scheme, keyed by scheme id; a scheme with no entry
        // counts as 0 through getOrDefault further down.
        Map<Long, Integer> schemeCountMap = new HashMap<>(4);
        if (null != context.getPickSchemeObj()) {
            DynamicObjectCollection rows = context.getPickSchemeObj().getDynamicObjectCollection("entryentity");
            // An empty entry list returns before the view or model is touched, so the "scheme"
            // field is left unchanged.
            if (rows.size() == 0) {
                return;
            }
            // 筛选方案
            schemeObjs = rows.stream().map(e -> e.getDynamicObject("scheme")).collect(Collectors.toList());
            // 按比例随机
            if (context.getPickSchemeObj().getBigDecimal("sumvalue").compareTo(BigDecimal.ZERO) > 0) {
                int restCount = context.getRandomCount();
                long firstSchemeId = rows.get(0).getLong("scheme.id");
                for (DynamicObject row : rows) {
                    // Once the running rest reaches zero or below, later rows get no quota at all.
                    if (restCount > 0) {
                        int schemeCount = PdsCommonUtils.object2Integer(
                            new BigDecimal(context.getRandomCount()).multiply(row.getBigDecimal("percent"))
                                .divide(new BigDecimal(100), 0, RoundingMode.HALF_UP));
                        schemeCountMap.put(row.getLong("scheme.id"), schemeCount);
                        restCount -= schemeCount;
                    }
                }
                // 除不尽则第一个方案补上最后的
                if (restCount != 0) {
                    // The leftover may be negative and then shrinks the first scheme: 5 at 50/50
                    // rounds to 3 and 3, so rest is -1 and the first scheme ends with 2. With
                    // randomCount 0 nothing is put, but rest also stays 0, so this line is not
                    // reached.
                    schemeCountMap.put(firstSchemeId, schemeCountMap.get(firstSchemeId) + restCount);
                }
            } else {
                // Without proportions, each scheme may fill the whole randomCount by itself.
                for (DynamicObject row : rows) {
                    schemeCountMap.put(row.getLong("scheme.id"), context.getRandomCount());
                }
            }
        } else {
            // No pick-scheme object, so the schemes come from the filter derived from the view; a
            // null filter means there is nothing to apply.
            QFilter schemeQfilter = SupplierSchemeUtils.getSchemeFilter(view);
            if (null == schemeQfilter) {
                return;
            }
            // 排序
            String orderBy = "basedata.number,matchfield desc,number";
            DynamicObjectCollection rows = QueryServiceHelper.query("src_supplierscheme",
                "id,number,matchfield,basedata.number,basedata.name,fieldid,maindata.number", schemeQfilter.toArray(),
                orderBy);
            // 基础资料去重，取匹配度最高的筛选方案
            if (null == rows || rows.size() == 0) {
                return;
            }
            // Set.add is true only for the first row of each base data number, which keeps only
            // the highest matchfield scheme thanks to the sort.
            Set<String> basedataSeen = new HashSet<>(rows.size());
            for (DynamicObject row : rows) {
                if (basedataSeen.add(row.getString("basedata.number"))) {
                    schemeObjs.add(row);
                }
            }
        }

        // The view must be on the context before getFilterParameter, because that method reads the
        // project object from it.
        context.setView(view);
        context.setEmpty(false);
        // 获取表单上的默认筛选参数
        getFilterParameter(context);

        // 逐个按筛选方案计算供应商QFilter
        Set<Long> basedataIds = new HashSet<>(schemeObjs.size());
        // Quota left unfilled by earlier schemes, carried into the next scheme's count.
        int restCount = 0;

        // 取得所有的schemeobj，用于后面循环时给最佳供应商库筛选方案赋值
        Map<Long, DynamicObject> fullSchemeMap;
        if (schemeObjs.isEmpty()) {
            fullSchemeMap = new HashMap<>(0);
        } else {
            // Queried rows carry only the selected fields, so all scheme ids are loaded as full
            // entities in one batch.
            Object[] schemeIdArr = new Object[schemeObjs.size()];
            for (int idx = 0; idx < schemeObjs.size(); idx++) {
                schemeIdArr[idx] = schemeObjs.get(idx).getLong("id");
            }
            DynamicObject[] fullSchemeArr =
                BusinessDataServiceHelper.load(schemeIdArr, EntityMetadataCache.getDataEntityType("src_supplierscheme"));
            fullSchemeMap = new HashMap<>(null == fullSchemeArr ? 0 : fullSchemeArr.length);
            if (null != fullSchemeArr) {
                for (DynamicObject obj : fullSchemeArr) {
                    if (null != obj) {
                        // The primary key is cast to Long, so the map is looked up with the long
                        // scheme id.
                        fullSchemeMap.put((Long)obj.getPkValue(), obj);
                    }
                }
            }
        }

        for (DynamicObject schemeObj : schemeObjs) {
            // 筛选方案加载整个实体，否则漏字段
            long schemeIdForLoad = schemeObj.getLong("id");
            DynamicObject fullSchemeObj = fullSchemeMap.get(schemeIdForLoad);
            // Schemes that fail to load are skipped and are not written back into the model's
            // scheme field.
            if (null == fullSchemeObj) {
                continue;
            }
            // Although named basedataIds, this set collects scheme ids; it ends up in the "scheme"
            // multi-basedata field.
            basedataIds.add(schemeIdForLoad);
            // 供应商库可见性
            setQueryConditionVisible(context, fullSchemeObj);
            // 包含独立条件及关联查询条件
            getSupplierQFilterByScheme(context, fullSchemeObj);
            // buildSupplierQFilter sets the empty flag when the base data yields no rows; such
            // schemes, and those without any filter yet, move straight on to the next scheme.
            if (!context.isEmpty() && null != context.getUltimateQFilter()) {
                if (context.isAllSupplier()) {
                    // The tool object's isbymasterid decides whether suppliers are excluded and
                    // collected by masterid or by id.
                    boolean isByMasterId = context.getToolObj().getBoolean("isbymasterid");
                    String idField = isByMasterId ? "masterid" : "id";
                    // 已确定的供应商排除
                    QFilter qfilter = new QFilter(idField, "not in", context.getFormalSupplierIds())
                        .and(context.getUltimateQFilter());
                    // 每个最佳供应商库，按筛选方案取出邀请供应商，拼成供应商id
                    DynamicObjectCollection rows =
                        QueryServiceHelper.query(context.getMainDataType(), idField, qfilter.toArray());
                    Set<Long> supplierIds = rows.stream().filter(e -> (e.getLong(idField) > 0))
                        .map(e -> e.getLong(idField)).collect(Collectors.toSet());
                    // When a scheme finds no supplier, its proportional quota is added to
                    // restCount; without proportions nothing carries over.
                    if (null == supplierIds || supplierIds.size() <= 0) {
                        // 按比例分配时，未找到供应商的方案名额转给后续方案
                        if (null != context.getPickSchemeObj()
                            && context.getPickSchemeObj().getBigDecimal("sumvalue").compareTo(BigDecimal.ZERO) > 0) {
                            restCount += schemeCountMap.getOrDefault(schemeIdForLoad, 0);
                        }
                        continue;
                    }
                    // 按比例分配时未分到名额的方案计为0
                    int schemeCount = restCount + schemeCountMap.getOrDefault(schemeIdForLoad, 0);
                    if (schemeCount == 0) {
                        continue;
                    }
                    if (supplierIds.size() > schemeCount) {
                        // 供应商超输，随机输出
                        restCount = 0;
                        supplierIds = RandomUtils.getRandomElement(supplierIds, schemeCount);
                    } else if (supplierIds.size() == schemeCount) {
                        restCount = 0;
                    } else {
                        restCount = schemeCount - supplierIds.size();
                    }

                    context.getFormalSupplierIds().addAll(supplierIds);
                    // 累计邀请供应商不满足已随机次数则继续随机
                    if (context.getFormalSupplierIds().size() < context.getRandomCount()) {
                        continue;
                    }
                    break;
                } else {
                    // 存在符合条件的供应商则继续下一个方案
                    if (QueryServiceHelper.exists(context.getMainDataType(), context.getUltimateQFilter().toArray())) {
                        continue;
                    }
                    break;
                }
            }
        }

        // 给表单模型多选基础资料赋值
        MultiBasedataUtils.setMultiBasedataForModel(view.getModel(), basedataIds, "scheme");
    }

    /**
     * 取得单个筛选方案上设置的条件所组成的qfilter
     */
    private static void getSupplierQFilterByScheme(SupplierContext context, DynamicObject schemeObj) {

        long schemeId = schemeObj.getLong("id");
        // The returned map holds the grid's "qfilter" and its "description"; a missing description
        // becomes an empty string.
        Map<String, Object> qfilterMap = FilterGridUtils.getQFilter("src_supplierscheme", schemeId);
        context.setQfilter((QFilter)qfilterMap.get("qfilter"));
        context.setDescription(new StringBuilder(PdsCommonUtils.object2String(qfilterMap.get("description"), "")));

        // 过滤项及多选基础资料匹配项
        ExtFilterUtils.getFieldMatchQFilter(context, schemeObj, context.getView().getModel().getDataEntity());

        // Extension plugins registered for this scheme may change the context's filter, in list
        // order, before it is turned into a supplier filter.
        List<IExtFilterPlugin> extFilters =
            ExtFilterFactory.getInstance().getExtFilterInstance("src_supplierscheme", schemeId);
        if (null != extFilters && extFilters.size() > 0) {
            for (IExtFilterPlugin extFilter : extFilters) {
                extFilter.buildQFilter(context);
            }
        }

        // Must come after the plugins so their conditions reach the supplier filter; the
        // description is built last, from the final context.
        buildSupplierQFilter(context, schemeObj);
        // 过滤项提取到此处
        PdsQFilterHelper.buildQFilterDescription(context);
    }

    /**
     * 取得供应商qfilter 若基础资料非供应商，则需通过基础资料取得对应的供应商数据id
     */
    private static void buildSupplierQFilter(SupplierContext context, DynamicObject schemeObj) {
        // Caches the serialized base data filter in the page cache, keyed by base data type.
        if (null != context.getView() && null != context.getBaseDataType() && null != context.getQfilter()) {
            context.getView().getPageCache().put(context.getBaseDataType(), context.getQfilter().toSerializedString());
        }

        /*
         * 注意supplier字段，获取字段的实际映射名，如果映射supplier字段为空说明供应商库实体不是供应商，统一使用定义的关联供应商字段“supplier”
         * 供应商类别比较特殊，关联申请加入供应商名录与关联供应商都是用supplier字段，所以获取只会是supplier，要特殊处理
         */
        String supplierField = schemeObj.getString("fieldid");
        // An empty fieldid means the library entity links to suppliers through the standard
        // "supplier" field.
        if (StringUtils.isBlank(supplierField)) {
            supplierField = "supplier";
        }
        // 供应商类别所给的字段只是supplier，但其实引用的是申请实体的supplier字段，所以只能这里特殊处理
        if ("srm_supcategory".equals(context.getBaseDataType())) {
            supplierField = "supplier.supplier";
        }
        // For example, the supplier category case queries "supplier.supplier.id".
        String supplierFieldId = supplierField + "." + "id";
        String orgField = schemeObj.getString("orgfieldid");
        if (StringUtils.isBlank(orgField)) {
            orgField = "org";
        }
        String orgFieldId = orgField + "." + "id";

        // 基础资料就是供应商
        if ("bd_supplier".equals(context.getBaseDataType())
            || context.getBaseDataType().equals(context.getMainDataType())) {
            // When the base data is the supplier entity itself, its filter goes straight into the
            // ultimate filter.
            linkSupplierQFilter(context, context.getQfilter());
        } else {
            QFilter qfilter = context.getQfilter();
            if (qfilter == null) {
                // A null filter leaves the ultimate filter and the empty flag unchanged.
                return;
            }
            DynamicObjectCollection rows =
                QueryServiceHelper.query(context.getBaseDataType(), supplierFieldId + ',' + orgFieldId,
                    qfilter.toArray());
            if (rows == null || rows.size() == 0) {
                // Marks the scheme empty so the caller skips it.
                context.setEmpty(true);
            } else {
                // 关联旧供应商id
                Set<Long> supplierIds = rows.stream().filter(e -> (e.getLong(supplierFieldId) > 0))
                    .map(e -> e.getLong(supplierFieldId)).collect(Collectors.toSet());
                // 查新空间对应的供应商id
                QFilter supplierFlter = new QFilter("id", "in", supplierIds).or("masterid", "in", supplierIds);
                // The extra add-supplier filter uses the parent view's bill when there is one,
                // otherwise the tool object, and narrows the id/masterid match.
                QFilter extFilter = SupplierUtil.getAddSupplierFilter(context.getToolObj(),
                    null == context.getView().getParentView() ? context.getToolObj()
                        : context.getView().getParentView().getModel().getDataEntity(),
                    context.getProjectId(), 0L);
                if (null != extFilter) {
                    supplierFlter = extFilter.and(supplierFlter);
                }
                DynamicObjectCollection supRows =
                    QueryServiceHelper.query(context.getMainDataType(), "id,masterid,org.id", supplierFlter.toArray());
                if (supRows == null || supRows.size() == 0) {
                    context.setEmpty(true);
                } else {

                    Set<Long> selectSupplierIds = new HashSet<>(supRows.size());
                    // 基础资料里选择了该业务供应商，那么直接选择参加，而不去考虑层级；该业务供应商必须与欲选供应商处于同一单据体。
                    Map<String, Long> orgId_masterIdMap = supRows.stream()
                        .filter(e -> (e.getLong("masterid") > 0))
                        .collect(Collectors.toMap(e -> e.getString("org.id") + '_' + e.getString("masterid"),
                            e -> e.getLong("id"), (a1, b1) -> a1));
                    // Keys of the form orgId_supplierId from the base data rows, built the same
                    // way so they can be looked up in orgId_masterIdMap.
                    Set<String> orgId_supplierIdSet = new HashSet<>(rows.size());
                    // 取得旧供应商的数据，收集对应的组织id，用于获取所有上级组织
                    List<Long> orgIdSet = new ArrayList<>(rows.size());
                    // The list keeps first-seen order while the set stops the same org from being
                    // added twice.
                    Set<Long> orgIdDedup = new HashSet<>(rows.size());
                    for (DynamicObject e : rows) {
                        // 过滤无供应商id
                        if (e.getLong(supplierFieldId) <= 0) {
                            continue;
                        }
                        orgId_supplierIdSet.add(e.getString(orgFieldId) + "_" + e.getString(supplierFieldId));
                        long orgId = e.getLong(orgFieldId);
                        if (orgIdDedup.add(orgId)) {
                            orgIdSet.add(orgId);
                        }
                    }
                    // 找不到则通过层级找上级，优先找同单据体的供应商，如果找不到则找最旧供应商
                    Map<Long, List<Long>> allSuperiorOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("02", orgIdSet);

                    for (String orgId_supplierId : orgId_supplierIdSet) {
                        // 找供应商，如果找不到则取旧供应商
                        long supplierId = PdsCommonUtils.object2Long(orgId_masterIdMap.get(orgId_supplierId));
                        if (supplierId > 0) {
                            selectSupplierIds.add(supplierId);
                            continue;
                        }

                        // 找不到则通过层级找上级
                        long currentOrgId = PdsCommonUtils.object2Long(orgId_supplierId.split("\\_")[0]);
                        long currentSupId = PdsCommonUtils.object2Long(orgId_supplierId.split("\\_")[1]);
                        List<Long> superiorOrgIdList = allSuperiorOrgIds.get(currentOrgId);
                        if (null == superiorOrgIdList || superiorOrgIdList.size() == 0) {
                            continue;
                        }
                        // 关联上级，找最匹配的同层级单据体，基础资料上层级高的取范围小的，供应商层级高的取范围大的
                        for (int i = superiorOrgIdList.size() - 1; i >= 0; i--) {
                            // 将上级与供应商组合成key查询
                            String org_sup_Key =
                                PdsCommonUtils.buildString(superiorOrgIdList.get(i), "_", currentSupId);
                            // 找到上级则返回
                            supplierId = PdsCommonUtils.object2Long(orgId_masterIdMap.get(org_sup_Key));
                            if (supplierId > 0) {
                                break;
                            }
                        }
                        // 找不到则也用旧供应商
                        if (supplierId > 0) {
                            selectSupplierIds.add(supplierId);
                        } else {
                            // Example: key "100_7" with no match under org 100 and superiors [10,
                            // 1] tries "1_7", then "10_7"; if both fail, id 7 itself is used.
                            selectSupplierIds.add(currentSupId);
                        }
                    }
                    // Only the ids resolved above remain in the filter that is merged into the
                    // context.
                    QFilter supplierQfilter = new QFilter("id", "in", selectSupplierIds);
                    linkSupplierQFilter(context, supplierQfilter);
                }
            }
        }
    }

    /**
     * Null filters are ignored. The first filter is stored as is; in all-supplier mode each scheme
     * replaces the previous one, because the caller queries every scheme separately, and otherwise
     * the schemes are ANDed together.
     */
    private static void linkSupplierQFilter(SupplierContext context, QFilter qfilter) {
        if (null == qfilter) {
            return;
        }

        // 创建筛选
        if (context.getUltimateQFilter() == null) {
            context.setUltimateQFilter(qfilter);
        } else if (context.isAllSupplier()) {
            // 多库取并集
            context.setUltimateQFilter(qfilter);
        } else {
            // 取交集
            context.setUltimateQFilter(context.getUltimateQFilter().and(qfilter));
        }
    }

    /**
     * 筛选控件可见性
     */
    private static void setQueryConditionVisible(SupplierContext context, DynamicObject schemeObj) {
        // Must run before getSupplierQFilterByScheme, because buildSupplierQFilter reads the base
        // and main data types set here.
        String baseDataType = schemeObj.getString("basedata.number");
        context.setBaseDataType(baseDataType);

        // The main data type falls back to "bd_supplier" when the scheme names none.
        String mainDataType = PdsCommonUtils.object2String(schemeObj.get("maindata.number"), "bd_supplier");
        context.setMainDataType(mainDataType);

        String baseDataName = schemeObj.getString("basedata.name");
        context.setBaseDataName(baseDataName);

        // Shows the query conditions for this base data type and then the properties the scheme
        // enables.
        PdsSelectUtils.setQueryConditionVisible(context.getView(), baseDataType, true);

        ExtFilterUtils.setProperiesVisibleByScheme(schemeObj, context.getView(), true);
    }

    public static void setProjectObj(ExpertSchemeContext context) {
        // Walks up two view levels, the component and then the project; a missing level returns
        // without setting the project object.
        IFormView componentView = context.getView().getParentView();
        if (Objects.isNull(componentView)) {
            return;
        }

        IFormView projectView = componentView.getParentView();
        if (Objects.isNull(projectView)) {
            return;
        }

        context.setProjectObj(projectView.getModel().getDataEntity());
    }

    /**
     * 获取表单上的默认筛选参数
     */
    public static void getFilterParameter(SupplierContext context) {
        // Needs the context's view to be set first, as getSupplierQFilter does.
        context.setProjectObj(PdsCommonUtils.getProjectObj(context.getView()));
    }

    /**
     * 判断是否需要自动筛选供应商
     */
    public static boolean isAutoQueryAndShow(SupplierContext context) {
        // Uses the same scheme query as getSupplierQFilter but without deduplication; the first
        // scheme whose "isautoquerySup" extension parameter is true gives true.
        QFilter schemeQfilter = SupplierSchemeUtils.getSchemeFilter(context.getView());
        if (null == schemeQfilter) {
            return false;
        }
        // 排序
        String orderBy = "basedata.number,matchfield desc,number";
        DynamicObjectCollection rows = QueryServiceHelper.query("src_supplierscheme",
            "id,number,matchfield,basedata.number,basedata.name,fieldid", schemeQfilter.toArray(), orderBy);
        if (null != rows && rows.size() != 0) {
            for (DynamicObject row : rows) {
                if (ExtParameterUtils
                    .convertToBoolen(
                        ExtParameterUtils.getExtParameterValueById("src_supplierscheme", row.getLong("id"),
                            "isautoquerySup", false, context.getProjectId()))) {
                    return true;
                }
            }
            // Both no schemes and no enabled scheme give false.
            return false;
        }
        return false;
    }

    /**
     * 获取邀请供应商的类型
     */
    public static String inviteSupplierType() {
        // 邀请供应商单据获取是供应商还是寻源供应商
        Object invitetype = ParamUtil.getParamObj("0DUM2+6E41IA", "invitetype");
        if (invitetype == null || "".equals(invitetype)) {
            return null;
        } else {
            if ("4".equals(invitetype)) {
                return "bd_supplier";
            } else if ("5".equals(invitetype)) {
                return "srm_supplier";
            } else {
                return null;
            }
        }
    }
    
    /**
     * @Description: 供应商字段过滤器设置
     * @param evt
     * @param number 给评估项目设置字段编码
     * @return: void
     */ 
    public static void setSupplierF7Filter(BeforeF7SelectEvent evt, DynamicObject billObj, String number, Map<String, Object> paramMap) {
        // The cast assumes the F7 opens a list view.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        SupplierContext context = new SupplierContext();
        context.setProjectObj(billObj);
        if (null != paramMap) {
            context.setParamMap(paramMap);
        }
        context.setNumber(number);
        // The project object and the optional parameters go on a fresh context, so the lookup of
        // allowed ids sees the bill and not a view.
        List<Long> schemeIds = SchemeFilterUtils.getAllSchemeIds(context);
        // 表单上不设置必录供应商或者所有供应商筛选方案都没有选供应商，不进行过滤
        if (schemeIds.size() == 0 && (null == paramMap || null == paramMap.get("ismustinput"))) {
            return;
        }
        QFilter qfilter = new QFilter("id", "in", schemeIds);

        showParameter.getListFilterParameter().setFilter(qfilter);

        // 设置排序
        String orderBy = context.getOrderBy().length() > 0 ? context.getOrderBy() : "createtime desc,number";
        showParameter.getListFilterParameter().setOrderBy(orderBy);
    }
    /**
     * @Description: 添加显示所有供应商的过滤
     * @param evt 
     * @return: void
     */ 
    public static void addShowAllSupFilter(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // 设置标识 让供应商开关动态对象数据包拦截器不对选择视图中的数据进行过滤
        showParameter.setCustomParam("setSupStatusShowAll", "true");
        // 排除指定状态的供应商
        Set<String> supStatus = new HashSet<>(4);
        supStatus.add("REGGYS");
        supStatus.add("TCGYS");
        supStatus.add("YCGYS");
        // Suppliers whose status number is one of the three codes above are excluded from the
        // list.
        QFilter filter = new QFilter("supplier_status.number", "not in", supStatus);
        showParameter.getListFilterParameter().setFilter(filter);
    }
}
