/*
 * Reads and builds a bill's "tplentry" rows, each of which ties a template to a module key held in
 * tmp_bizobject, and loads or creates the module data records that point back to a bill through
 * parentid. The reading methods keep rows whose tmp_template primary key matches either the bill's
 * own template or a given one, comparing both keys as strings. The building methods copy rows from
 * a source bill, or from a template's compentry, into a target bill, then renumber that entry's
 * sequence. Module data lookups first query only the id and then load the full object. Other
 * helpers pick a default template through a scheme filter, copy source rows into a form's entry
 * grid, and collect module keys across a flow's templates.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.enums.BidDocTypeEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * PDS模板分录处理工具类
 */
@SdkPublic
public class TemplateUtil {

    /**
     * 找出当前模板对应的模块分录列表
     *
     * @param obj
     * @param template
     * @return
     */
    public static List<DynamicObject> getTplEntryList(DynamicObject obj, DynamicObject template) {
        // A null template returns an empty list. Primary keys are compared through toString, so a
        // template key of Long 100 matches a row key of String "100". Rows keep their order in
        // tplentry.
        List<DynamicObject> tplEntryList = new ArrayList<>();
        if (null == template) {
            return tplEntryList;
        }
        DynamicObjectCollection compEntryCols = obj.getDynamicObjectCollection("tplentry");
        for (DynamicObject compEntryCol : compEntryCols) {
            // 取模板
            DynamicObject currTemplate = compEntryCol.getDynamicObject("tmp_template");
            if (null != template && null != currTemplate
                    && template.getPkValue().toString().equals(currTemplate.getPkValue().toString())) {
                tplEntryList.add(compEntryCol);
            }
        }

        return tplEntryList;
    }

    /**
     * 找出当前模板对应的模块分录列表
     *
     * @param obj
     * @return
     */
    public static List<DynamicObject> getTplEntryList(DynamicObject obj) {
        List<DynamicObject> tplEntryList = new ArrayList<>();

        // Same matching as the overload above, but the template is read from the bill's own
        // "template" field. A bill with no template yields an empty list.
        DynamicObject template = obj.getDynamicObject("template");
        if (null == template) {
            return tplEntryList;
        }
        DynamicObjectCollection compEntryCols = obj.getDynamicObjectCollection("tplentry");
        for (DynamicObject compEntryCol : compEntryCols) {
            // 取模板
            DynamicObject currTemplate = compEntryCol.getDynamicObject("tmp_template");
            if (null != currTemplate && template.getPkValue().toString().equals(currTemplate.getPkValue().toString())) {
                tplEntryList.add(compEntryCol);
            }
        }

        return tplEntryList;
    }

    /**
     * 获得存储的模块编号对应的模块key集合列表
     * 
     * @param obj
     * @param template
     * @param isAttach 是否附件包已存在的的（区分新增和被携带的）
     * @return
     */
    public static List<String> getCompKeyListByTplEntry(DynamicObject obj, DynamicObject template, boolean isAttach) {
        // Only rows of the given template that have a non-blank tmp_bizobject contribute a key. A
        // value of "  " trims to empty and is skipped.
        List<String> compKeyList = new ArrayList<>();
        if (null == template) {
            return compKeyList;
        }

        DynamicObjectCollection compEntryCols = obj.getDynamicObjectCollection("tplentry");
        for (DynamicObject compEntryCol : compEntryCols) {
            Object component = compEntryCol.get("tmp_bizobject");
            if (null == component || component.toString().trim().length() == 0) {
                continue;
            }

            DynamicObject currTemplate = compEntryCol.getDynamicObject("tmp_template");
            if (null != template && null != currTemplate
                    && template.getPkValue().toString().equals(currTemplate.getPkValue().toString())) {
                // With isAttach true, only rows carrying a non-blank srctplid are kept. The
                // createTplEntryData methods write srctplid only when their isAttach is true, so
                // rows they copy with isAttach false are left out here.
                if (isAttach) {
                    String srcTplId = compEntryCol.getString("srctplid");
                    if (null == srcTplId || srcTplId.trim().length() == 0) {
                        continue;
                    }
                }
                // Keys are not de-duplicated: two matching rows with the same module key put that
                // key in the list twice.
                String compKey = component.toString();
                compKeyList.add(compKey);
            }
        }
        return compKeyList;
    }

    // 获得存储的模块编号对应的模块key集合列表
    public static List<String> getCompKeyListByTplEntry(DynamicObject obj, boolean isAttach) {
        // Same rules as the overload above, with the template taken from the bill's "template"
        // field.
        List<String> compKeyList = new ArrayList<>();
        DynamicObject template = obj.getDynamicObject("template");
        if (null == template) {
            return compKeyList;
        }

        DynamicObjectCollection compEntryCols = obj.getDynamicObjectCollection("tplentry");
        for (DynamicObject compEntryCol : compEntryCols) {
            Object component = compEntryCol.get("tmp_bizobject");
            if (null == component || component.toString().trim().length() == 0) {
                continue;
            }

            DynamicObject currTemplate = compEntryCol.getDynamicObject("tmp_template");
            if (null != template && null != currTemplate
                    && template.getPkValue().toString().equals(currTemplate.getPkValue().toString())) {
                if (isAttach) {
                    String srcTplId = compEntryCol.getString("srctplid");
                    if (null == srcTplId || srcTplId.trim().length() == 0) {
                        continue;
                    }
                }
                String compKey = component.toString();
                compKeyList.add(compKey);
            }
        }
        return compKeyList;
    }

    /**
     * 获得已挂接的附件包中的模块
     * 
     * @param obj
     * @return
     */
    public static Map<String, Long> getAttachCompKeyMapByTplEntry(DynamicObject obj) {
        // Maps each module key to the source template id parsed from srctplid. Rows without
        // srctplid are skipped, and a non-numeric srctplid makes Long.valueOf throw
        // NumberFormatException. A later row with the same key overwrites an earlier one: rows
        // (m1, "100") and (m1, "200") give {m1=200}.
        Map<String, Long> attachCompKeyMap = new HashMap<>(8);
        DynamicObject template = obj.getDynamicObject("template");
        if (null == template) {
            return attachCompKeyMap;
        }

        DynamicObjectCollection compEntryCols = obj.getDynamicObjectCollection("tplentry");
        for (DynamicObject compEntryCol : compEntryCols) {
            Object component = compEntryCol.get("tmp_bizobject");
            if (null == component || component.toString().trim().length() == 0) {
                continue;
            }

            DynamicObject currTemplate = compEntryCol.getDynamicObject("tmp_template");
            if (null != template && null != currTemplate
                    && template.getPkValue().toString().equals(currTemplate.getPkValue().toString())) {
                String srcTplId = compEntryCol.getString("srctplid");
                if (null == srcTplId || srcTplId.trim().length() == 0) {
                    continue;
                }

                String compKey = component.toString();
                attachCompKeyMap.put(compKey, Long.valueOf(srcTplId));
            }
        }
        return attachCompKeyMap;
    }

    /**
     * 查询模板分录中所有模块
     * 
     * @param obj
     * @return
     */
    public static List<String> getAllCompKeyListByTplEntry(DynamicObject obj) {
        // The template is not checked here, so keys from rows of every template are returned,
        // blanks excepted. The list is presized to the row count.
        DynamicObjectCollection compEntryCols = obj.getDynamicObjectCollection("tplentry");
        List<String> compKeyList = new ArrayList<>(compEntryCols.size());
        for (DynamicObject compEntryCol : compEntryCols) {
            Object component = compEntryCol.get("tmp_bizobject");
            if (null == component || component.toString().trim().length() == 0) {
                continue;
            }

            String compKey = component.toString();
            compKeyList.add(compKey);

        }
        return compKeyList;
    }

    // 获得存储的模块编号对应的模块key集合列表
    public static List<String> getCompKeyListByTplEntry(DynamicObject obj) {
        // Delegates with isAttach false, so every non-blank key on rows matching the bill's
        // template is returned.
        return getCompKeyListByTplEntry(obj, false);
    }

    /**
     * 获得所有模块key
     * 
     * @param obj
     * @return
     */
    public static List<String> getCompKeyList(DynamicObject obj) {
        List<String> compKeyList = new ArrayList<>();
        DynamicObject template = obj.getDynamicObject("template");
        if (null == template) {
            return compKeyList;
        }
        // The keys come from the template's own compentry, not from the bill's tplentry rows.
        compKeyList = getCompKeyListByTemplate(template);
        return compKeyList;
    }

    // 获得所有模块key
    public static List<String> getCompKeyListByTemplate(DynamicObject template) {
        List<String> compKeyList = new ArrayList<>();
        if (null == template) {
            return compKeyList;
        }

        DynamicObjectCollection compEntryCols = template.getDynamicObjectCollection("compentry");
        for (DynamicObject compEntryCol : compEntryCols) {
            // The key is read from the "bizobject" field of compentry, whereas tplentry rows use
            // "tmp_bizobject".
            Object component = compEntryCol.get("bizobject");
            if (null == component || component.toString().trim().length() == 0) {
                continue;
            }

            String compKey = component.toString();

            compKeyList.add(compKey);
        }
        return compKeyList;
    }

    /**
     * 获得所有模块id
     * 
     * @param obj
     * @return
     */
    public static List<Long> getCompIdList(DynamicObject obj) {
        List<Long> compIdList = new ArrayList<>();
        List<String> compKeyList = getCompKeyList(obj);
        // Runs one query per module key against that module's entity, matching parentid to the
        // bill pk as a string. The ids are appended in key order: keys [a, b] with two and one
        // records give three ids.
        for (String compKey : compKeyList) {
            // 取对应数据ID
            DynamicObjectCollection compCols = QueryServiceHelper.query(compKey, "id",
                    new QFilter[] {new QFilter("parentid", "=", String.valueOf(obj.getPkValue()))});
            compIdList.addAll(kd.scm.common.util.DynamicObjectUtil.col2ListId(compCols, "id"));
        }
        return compIdList;
    }

    /**
     * 获得指定的模板数据
     * 
     * @param obj
     * @param compKey
     * @return
     */
    public static DynamicObject getCompData(DynamicObject obj, String compKey) {
        // Delegates to the String overload, whose filter also matches a record whose own id equals
        // the bill pk.
        return getComponentData(obj.getPkValue().toString(), compKey);
    }

    /**
     * 获得模板数据
     * 
     * @param pkValue
     * @param compKey
     * @return
     */
    public static DynamicObject getComponentData(Object pkValue, String entityKey, String compKey) {
        // A pk of "0" returns null without querying. Otherwise queryOne fetches only the id, and
        // loadSingle then loads the full module object. The method returns null when no record
        // matches.
        if ("0".equals(String.valueOf(pkValue))) {
            return null;
        }
        QFilter filter = getComponentQfilter(pkValue, entityKey, compKey);
        DynamicObject compData = QueryServiceHelper.queryOne(compKey, "id", new QFilter[] {filter});
        if (null == compData) {
            return null;
        }
        compData = BusinessDataServiceHelper.loadSingle(Long.valueOf(compData.getLong("id")), compKey);
        return compData;
    }
    
    /**
     * 获得模板数据
     * 
     * @param pkValue
     * @param compKey
     * @return
     */
    public static DynamicObject getComponentData(Object pkValue, Set<String> entityKeys, String compKey) {
        if ("0".equals(String.valueOf(pkValue))) {
            return null;
        }
        // The filter restricts parentid and entitykey and also accepts any of the given parent
        // entity keys.
        QFilter filter = getComponentQfilter(pkValue, entityKeys, compKey);
        DynamicObject compData = QueryServiceHelper.queryOne(compKey, "id", new QFilter[] {filter});
        if (null == compData) {
            return null;
        }
        compData = BusinessDataServiceHelper.loadSingle(Long.valueOf(compData.getLong("id")), compKey);
        return compData;
    }

    /**
     * 获得模板数据
     * 
     * @param pkValue
     * @param compKey
     * @return
     */
    public static DynamicObject getComponentData(String pkValue, String compKey) {
        if ("0".equals(String.valueOf(pkValue))) {
            return null;
        }
        // The lookup works the same way as the overloads above, but without a parent entity key
        // condition.
        QFilter filter = getComponentQfilter(pkValue, compKey);
        DynamicObject compData = QueryServiceHelper.queryOne(compKey, "id", new QFilter[] {filter});
        if (null == compData) {
            return null;
        }
        compData = BusinessDataServiceHelper.loadSingle(Long.valueOf(compData.getLong("id")), compKey);
        return compData;
    }

    public static QFilter getComponentQfilter(String pkValue, String compKey) {
        // An empty pk returns null instead of a filter. Any other value must parse as a long, or
        // Long.parseLong throws NumberFormatException.
        if ("".equals(pkValue)) {
            return null;
        }
        // Joins parentid = pk and entitykey = compKey with and, then adds id = pk with or, so a
        // record found by its own id also matches.
        QFilter filter = new QFilter("parentid", "=", String.valueOf(pkValue));
        filter.and("entitykey", "=", compKey);
        filter.or("id", "=", Long.parseLong(pkValue));
        return filter;
    }

    /**
     * Adds a pentitykey = entityKey condition to the parentid and entitykey pair. The id
     * alternative takes the pk as converted by PdsCommonUtils.object2Long.
     */
    public static QFilter getComponentQfilter(Object pkValue, String entityKey, String compKey) {
        QFilter filter = new QFilter("parentid", "=", String.valueOf(pkValue));
        filter.and("entitykey", "=", compKey);
        filter.and("pentitykey", "=", entityKey);
        filter.or("id", "=", PdsCommonUtils.object2Long(pkValue));
        return filter;
    }
    
    /**
     * Same as the overload above, but pentitykey may be any value in entityKeys, through an "in"
     * condition.
     */
    public static QFilter getComponentQfilter(Object pkValue, Set<String> entityKeys, String compKey) {
        QFilter filter = new QFilter("parentid", "=", String.valueOf(pkValue));
        filter.and("entitykey", "=", compKey);
        filter.and("pentitykey", "in", entityKeys);
        filter.or("id", "=", PdsCommonUtils.object2Long(pkValue));
        return filter;
    }

    /**
     * 根据父单据分录构建关联单据分录
     * 
     * @param billObj
     * @param tarBill
     */
    public static void createTplEntryData(DynamicObject billObj, DynamicObject tarBill) {
        // Delegates with isAttach false and no module key restriction.
        createTplEntryData(billObj, tarBill, false);
    }

    /**
     * 根据父单据分录构建关联单据分录
     *
     * @param billObj
     * @param tarBill
     * @param isAttach 是否后附件包（后附件包要记录是来源哪个，即携带来源）
     */
    public static void createTplEntryData(DynamicObject billObj, DynamicObject tarBill, boolean isAttach) {
        // A null allCompKeySet means every matching source row is copied.
        createTplEntryData(billObj, tarBill, isAttach, null);
    }

    /**
     * 根据父单据分录构建关联单据分录
     *
     * @param billObj
     * @param tarBill
     * @param isAttach
     *            是否后附件包（后附件包要记录是来源哪个，即携带来源）
     * @param allCompKeySet 所有模块
     */
    public static void createTplEntryData(DynamicObject billObj, DynamicObject tarBill, boolean isAttach,
            Set<String> allCompKeySet) {
        // The source rows are billObj's rows for billObj's own template. Each new row takes the
        // target bill's raw "template" value, so the copies belong to the target's template.
        List<DynamicObject> tplEntryList = getTplEntryList(billObj);
        Object template = tarBill.get("template");
        DynamicObject srcTemplate = billObj.getDynamicObject("template");
        DynamicObjectCollection tplEntryCols = tarBill.getDynamicObjectCollection("tplentry");
        for (DynamicObject tplEntry : tplEntryList) {
            String compKey = tplEntry.getString("tmp_bizobject");
            // A null or empty set keeps every row. A set {a} with source rows a and b copies only
            // a.
            if (null != allCompKeySet && allCompKeySet.size() > 0 && !allCompKeySet.contains(compKey)) {
                continue;
            }
            // addNew appends and leaves the target's existing rows in place, so each call adds a
            // further set of rows.
            DynamicObject newCol = tplEntryCols.addNew();
            DynamicObject component = tplEntry.getDynamicObject("tmp_component");
            newCol.set("tmp_template", template);
            newCol.set("tmp_component", component);
            newCol.set("tmp_bizobject", tplEntry.get("tmp_bizobject"));
            // srctplid records the source bill's template pk. If billObj has no template,
            // getTplEntryList returns nothing, so the loop never reads srcTemplate.
            if (isAttach) {
                newCol.set("srctplid", srcTemplate.getPkValue());
            }
        }

        // 报价单：项目存在询标文件时增加询标文件模块
        if (tarBill.getDataEntityType().getName().equals("tnd_quotebill")) {
            QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(billObj)).and("packfiletype", "=",
                    BidDocTypeEnums.SYN_DOC.getValue());
            if (QueryServiceHelper.exists("src_biddoctplf7", qfilter.toArray())) {
                DynamicObject newCol = tplEntryCols.addNew();
                newCol.set("tmp_template", template);
                newCol.set("tmp_bizobject", "tnd_biddoc_query");
            }
        }
        // The sequence is renumbered after every append, including the query module row, so seq
        // values stay continuous.
        kd.scm.common.util.DynamicObjectUtil.setBillEntrySeq(tarBill, "tplentry");
    }

    /**
     * 根据父单据分录补充目标单据中缺少的模块分录
     * 
     * 
     */
    public static boolean createNegTplEntryData(DynamicObject billObj, DynamicObject tarBill,
            Set<String> allCompKeySet, boolean isAttach) {
        // Returns true when any module row is appended. Unlike createTplEntryData, this method
        // adds only keys the target lacks.
        boolean isChanged = false;
        List<DynamicObject> tplEntryList = getTplEntryList(billObj);
        Object template = tarBill.get("template");
        DynamicObject srcTemplate = billObj.getDynamicObject("template");
        DynamicObjectCollection tplEntryCols = tarBill.getDynamicObjectCollection("tplentry");
        // The target's keys are gathered once, before the loop. Rows added during this call are
        // not in that set, so two source rows sharing a key are both appended.
        Set<String> tarCompKeys = tplEntryCols.stream().map(e -> e.getString("tmp_bizobject"))
                .collect(Collectors.toSet());
        for (DynamicObject tplEntry : tplEntryList) {
            String compKey = tplEntry.getString("tmp_bizobject");
            // The src_purlist_item module is never copied by this method, even when allCompKeySet
            // contains it.
            if ((null != tarCompKeys && tarCompKeys.size() > 0 && tarCompKeys.contains(compKey))
                    || "src_purlist_item".equals(compKey)) {
                continue;
            }
            // allCompKeySet must be non-null, since contains is called on it directly. An empty
            // set skips every row, whereas createTplEntryData treats an empty set as "copy all".
            if (!allCompKeySet.contains(compKey)) {
                continue;
            }
            DynamicObject newCol = tplEntryCols.addNew();
            DynamicObject component = tplEntry.getDynamicObject("tmp_component");
            newCol.set("tmp_template", template);
            newCol.set("tmp_component", component);
            newCol.set("tmp_bizobject", tplEntry.get("tmp_bizobject"));
            if (isAttach) {
                // As in createTplEntryData, srcTemplate is only read when source rows exist, which
                // requires billObj to have a template.
                newCol.set("srctplid", srcTemplate.getPkValue());
            }
            isChanged = true;
        }

        // 报价单：项目存在询标文件时增加询标文件模块
        if (tarBill.getDataEntityType().getName().equals("tnd_quotebill")) {
            QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(billObj)).and("packfiletype", "=",
                    BidDocTypeEnums.SYN_DOC.getValue());
            if (!tarCompKeys.contains("tnd_biddoc_query")
                    && QueryServiceHelper.exists("src_biddoctplf7", qfilter.toArray())) {
                // A tnd_biddoc_query row is appended only when the query matches and the target
                // does not already hold one.
                DynamicObject newCol = tplEntryCols.addNew();
                newCol.set("tmp_template", template);
                newCol.set("tmp_bizobject", "tnd_biddoc_query");
                // The result is true only when a query module row was appended here.
                isChanged = true;
            }
        }
        // The sequence is renumbered even when nothing was appended.
        kd.scm.common.util.DynamicObjectUtil.setBillEntrySeq(tarBill, "tplentry");
        return isChanged;
    }

    /**
     * 根据父单据分录构建关联单据分录
     * 
     * @param billObj
     * @param tarBill
     */
    public static void createTplEntryData(DynamicObject billObj, DynamicObject tarBill, Set<String> allCompKeySet,
            boolean isAttach) {
        // The source rows are the billObj rows whose tmp_template matches the target's template,
        // not billObj's own template.
        DynamicObject template = tarBill.getDynamicObject("template");
        List<DynamicObject> tplEntryList = getTplEntryList(billObj, template);
        DynamicObject srcTemplate = billObj.getDynamicObject("template");
        DynamicObjectCollection tplEntryCols = tarBill.getDynamicObjectCollection("tplentry");
        for (DynamicObject tplEntry : tplEntryList) {
            DynamicObject component = tplEntry.getDynamicObject("tmp_component");
            String bizObject = tplEntry.getString("tmp_bizobject");
            // allCompKeySet must be non-null. Only module keys in it are copied.
            if (!allCompKeySet.contains(bizObject)) {
                continue;
            }
            DynamicObject newCol = tplEntryCols.addNew();
            newCol.set("tmp_template", template);
            // The component's pk is stored, so every copied source row needs a component, or
            // getPkValue is called on null.
            newCol.set("tmp_component", component.getPkValue());
            newCol.set("tmp_bizobject", bizObject);
            if (isAttach) {
                newCol.set("srctplid", srcTemplate.getPkValue());
            }
        }
        kd.scm.common.util.DynamicObjectUtil.setBillEntrySeq(tarBill, "tplentry");
    }

    /**
     * 根据父模版分录构建子单据的分录
     * 
     * @param obj
     * @param template
     */
    public static void createTplEntryDataByTemplate(DynamicObject obj, DynamicObject template) {
        // Every compentry row of the template is appended, including rows with a blank bizobject.
        // A null component or a null bizobject simply leaves that field unset on the new row.
        DynamicObjectCollection compEntryCols = template.getDynamicObjectCollection("compentry");
        DynamicObjectCollection tplEntryCols = obj.getDynamicObjectCollection("tplentry");
        for (DynamicObject tplEntry : compEntryCols) {
            DynamicObject newCol = tplEntryCols.addNew();
            newCol.set("tmp_template", template.getPkValue());
            DynamicObject component = tplEntry.getDynamicObject("component");
            if (null != component) {
                newCol.set("tmp_component", component.getPkValue());
            }
            String bizObj = tplEntry.getString("bizobject");
            if (null != bizObj) {
                newCol.set("tmp_bizobject", bizObj);
            }
        }

        // The sequence is renumbered once, after all rows are appended.
        kd.scm.common.util.DynamicObjectUtil.setBillEntrySeq(obj, "tplentry");
    }

    public static void setDefaultTemplate(IDataModel model, String nodeNo) {
        // Uses the scheme filter numbered "pds_tplconfig_filter" and passes the node number as the
        // biznodenumber parameter.
        setDefaultTemplate(model, nodeNo, "pds_tplconfig_filter");
    }

    public static void setDefaultTemplate(IDataModel model, String nodeNo, String number) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("biznodenumber", nodeNo);
        // Only a positive scheme id is written to "template". The changed flag is then cleared in
        // either case, so this default alone does not mark the form as modified.
        long templateId = SchemeFilterUtils.getFirstSchemeId(model.getDataEntity(), number, paramMap);
        if (templateId > 0) {
            model.setValue("template", Long.valueOf(templateId));
        }
        model.setDataChanged(false);
    }

    public static DynamicObject getDefaultTemplate(String nodeNo) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("biznodenumber", nodeNo);
        // No data entity is passed to the scheme filter. A positive id loads the pds_tplconfig
        // object; otherwise the method returns null.
        long templateId = SchemeFilterUtils.getFirstSchemeId(null, "pds_tplconfig_filter", paramMap);
        if (templateId > 0) {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(templateId), "pds_tplconfig");
        }
        return null;
    }

    /**
     * 加载组件分录数据至单据中
     * 
     * @param targetView
     * @param sourceObject
     * @param sourceQfilter
     * @param excFields
     * @param entryentity
     * @param orderBy
     * @param isAdd
     */
    public static void loadCompEntryData(IFormView targetView, String sourceObject, QFilter sourceQfilter,
            Set<String> excFields, String entryentity, String orderBy, boolean isAdd, boolean isSetId) {

        // 取出原单据数据行
        String selectfields = kd.scm.common.util.DynamicObjectUtil.getSelectfields(sourceObject, true);
        // Loads the source rows in orderBy order. When none are found the method returns before
        // touching the grid, so even with isAdd false the existing entry rows stay.
        DynamicObject[] srouceRows =
                BusinessDataServiceHelper.load(sourceObject, selectfields, new QFilter[] {sourceQfilter}, orderBy);
        if (srouceRows == null || srouceRows.length == 0) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)targetView.getModel();
        // beginInit and endInit bracket both the deletion and the batch insert, and endInit runs
        // in finally even if batchCreateNewEntryRow throws.
        model.beginInit();
        if (!isAdd) {
            model.deleteEntryData(entryentity);
        }

        // Only the properties the entry grid contains are filled, minus those in excFields.
        EntryGrid entryGrid = (EntryGrid)targetView.getControl(entryentity);
        List<String> properties = kd.scm.common.util.DynamicObjectUtil.getContainerProperties(entryGrid);
        TableValueSetter ts = new TableValueSetter();
        // 处理每行
        for (int i = 0; i < srouceRows.length; i++) {
            DynamicObject row = srouceRows[i];
            for (String pro : properties) {
                if (excFields.contains(pro)) {
                    continue;
                }
                try {
                    // srcbillid and srcentryid both receive the source row's pk, and srcentitykey
                    // receives the source entity name. purlistid and supplierpk receive the pk of
                    // the purlist and supplier references.
                    if (pro.equals("srcbillid")) {
                        ts.set(pro, row.getPkValue(), i);
                    } else if (pro.equals("srcentitykey")) {
                        ts.set("srcentitykey", sourceObject, i);
                    } else if (pro.equals("srcentryid")) {
                        ts.set("srcentryid", row.getPkValue(), i);
                    } else if (pro.equals("purlistid")) {
                        ts.set(pro, row.getDynamicObject("purlist").getPkValue(), i);
                    } else if (pro.equals("supplierpk")) {
                        ts.set(pro, row.getDynamicObject("supplier").getPkValue(), i);
                    } else if (row.get(pro) instanceof DynamicObjectCollection || pro.equals("bidattach")) {
                        ts.set(pro, PdsCommonUtils.cloneAttachment(row, pro), i);
                    } else if (row.get(pro) instanceof DynamicObject) {
                        ts.set(pro, row.getDynamicObject(pro).getPkValue(), i);
                    } else {
                        ts.set(pro, row.get(pro), i);
                    }
                } catch (Exception e) {
                    // A failure on one property only logs its message. The remaining properties
                    // are still set and the row is still created, with that field left empty.
                    BizLog.log(e.getMessage());
                }
            }

            // 设置文件名
            if (properties.contains("packfilename") && (null == ts.get("packfilename", i)
                    || StringUtils.isBlank(ts.get("packfilename", i)))) {
                String fileName = AttachmentUtils.getAttachFileName((DynamicObjectCollection)ts.get("bidattach", i));
                ts.set("packfilename", fileName, i);
            }
            // 设置文件类型为合格供应商带出
            if (properties.contains("packfiletype") && "src_enrollsupplier".equals(sourceObject)) {
                // Rows loaded from src_enrollsupplier always get pack file type "6", overriding
                // any copied value.
                ts.set("packfiletype", "6", i);
            }
            // 设置ID
            if (isSetId) {
                // With isSetId true, each new entry row reuses the source row's pk as its id.
                ts.set("id", row.getPkValue(), i);
            }

        }
        try {
            model.batchCreateNewEntryRow(entryentity, ts);
        } finally {
            model.endInit();
        }
        // The grid is refreshed after endInit, so it shows the rows created above.
        targetView.updateView(entryentity);

    }

    // 加载组件分录数据至单据中
    public static void loadCompEntryData(IFormView targetView, String sourceObject, QFilter sourceQfilter,
            Set<String> excFields, String orderBy) {
        // Defaults to the "entryentity" entry, replaces its existing rows (isAdd false), and does
        // not copy ids.
        loadCompEntryData(targetView, sourceObject, sourceQfilter, excFields, "entryentity", orderBy, false);
    }

    public static void loadCompEntryData(IFormView targetView, String sourceObject, QFilter sourceQfilter,
            Set<String> excFields, String entryentity, String orderBy, boolean isAdd) {
        // Delegates with isSetId false, so new rows get their own ids.
        loadCompEntryData(targetView, sourceObject, sourceQfilter, excFields, entryentity, orderBy, isAdd, false);
    }

    /**
     * 创建模板数据
     * 
     * @param entityName 父对象
     * @param pkId 父对象pkId
     * @param compKey 要建立的子对象标识
     * @return
     */
    public static DynamicObject createCompData(String entityName, long pkId, String compKey) {
        // The new record is linked to its parent by pentitykey, entitykey and parentid, the same
        // fields that getComponentQfilter matches. A record created here is therefore found later
        // by getComponentData.
        DynamicObject compDataObj = BusinessDataServiceHelper.newDynamicObject(compKey);
        compDataObj.set("pentitykey", entityName);
        compDataObj.set("entitykey", compKey);
        compDataObj.set("parentid", pkId);

        SaveServiceHelper.save(new DynamicObject[] {compDataObj});

        // The object is reloaded by the pk assigned during save, so callers get a freshly loaded
        // object.
        return BusinessDataServiceHelper.loadSingle(compDataObj.getPkValue(), compKey);
    }

    public static Set<String> getPurListCompKeySet() {
        return getPurListCompKeySet(false);
    }

    public static Set<String> getPurListCompKeySet(boolean isOnlyPurlist) {
        // Module keys are the metadata numbers returned for the given metadata. With isOnlyPurlist
        // true, src_purlist_item and src_purlistbizitem are removed from the returned set itself.
        Set<String> purListCompKeySet = PdsMetadataUtil.getInheritMetaNumber("0F92UW2TEN+6");
        if (isOnlyPurlist) {
            purListCompKeySet.remove("src_purlist_item");
            purListCompKeySet.remove("src_purlistbizitem");
        }
        return purListCompKeySet;
    }

    public static Set<String> getSrcCompBillKeySet() {
        // Returns the metadata numbers for a different base metadata, without any removal.
        return PdsMetadataUtil.getInheritMetaNumber("0EUR91=DUTRC");
    }

    /**
     * 获取所有的模块key
     * 
     * @param flowId
     * @return
     */
    public static List<String> getAllCompKeysFromFlow(long flowId) {
        List<String> allCompKeys = new ArrayList<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        // Loads the flow, then collects the template of each node and the subtemplate of each
        // sub-node. Collecting into a set loads a template shared by several nodes only once.
        DynamicObject flowObj = BusinessDataServiceHelper.loadSingle(flowId, "pds_flowconfig");
        DynamicObjectCollection entryNodeCols = flowObj.getDynamicObjectCollection("entrynode");
        for (DynamicObject entryNodeCol : entryNodeCols) {
            templateIds.add(entryNodeCol.getLong("template.id"));

            DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("subentrynode");
            for (DynamicObject subEntryCol : subEntryCols) {
                templateIds.add(subEntryCol.getLong("subtemplate.id"));
            }
        }

        // Each loaded template contributes the keys of its compentry through
        // getCompKeyListByTemplate.
        DynamicObject[] templateObjs = PdsCommonUtils.loadBillObjsByIdSet("pds_tplconfig", templateIds);
        for (DynamicObject templateObj : templateObjs) {
            allCompKeys.addAll(getCompKeyListByTemplate(templateObj));
        }

        // distinct keeps the first occurrence of each key, so keys stay in load order without
        // repeats.
        return allCompKeys.stream().distinct().collect(Collectors.toList());
    }

}
