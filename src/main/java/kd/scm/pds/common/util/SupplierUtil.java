/*
 * Static helpers for supplier data in sourcing projects, keeping no state and querying the data
 * services on every call. They resolve the current user's business partner and supplier, move
 * between registered ("src_supplier") and base ("bd_supplier") supplier records, and collect
 * supplier, package and user ids from a project's bid-open, invite and enroll tables. Several
 * lookups try "src_bidopensupplier" first, then "src_supplierinvite", then "src_enrollsupplier",
 * and stop at the first table that returns rows. Other methods fill form rows or new entity
 * objects with supplier name, credit code and contact fields. Some copy agent flags to every other
 * row of the same supplier, or create enroll rows that mirror invite rows.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.sdk.annotation.SdkPublic;

/**
 * Stateless holder of static methods, so every method can be called directly without creating an
 * instance.
 */
@SdkPublic
public class SupplierUtil {
    /**
     * Resolves the current user's base supplier in two hops: the user's bos_bizpartneruser row
     * gives a business partner, and the bd_supplier bound to that partner is loaded with only its
     * name field. It returns null when the user has no partner row.
     */
    public static DynamicObject getSupplier() {
        QFilter userIdFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        DynamicObject partner = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser",
                "bizpartner,org", new QFilter[] { userIdFilter });
        if (partner == null)
            return null;

        DynamicObject bizpartner = (DynamicObject)partner.get("bizpartner");

        QFilter bizPartnerFilter = new QFilter("bizpartner", "=", bizpartner.getPkValue());
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier",
                "name", new QFilter[] { bizPartnerFilter });
        return supplier;
    }

    /**
     * Returns the business partner behind a supplier id of the given supplier entity type. An id
     * that converts to 0, an id with no record, or any type other than the two handled ones all
     * yield null. The existence check runs first, so the load by primary key only happens for ids
     * known to exist.
     */
    public static DynamicObject getBizPartner(Object supplierId, String supType) {
        DynamicObject bizPartner=null;
        long supId = PdsCommonUtils.object2Long(supplierId);
        if (supId != 0L) {
            if (QueryServiceHelper.exists(supType, new QFilter("id", "=", Long.valueOf(supId)).toArray())) {
                DynamicObject supplier = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(supplierId.toString())), supType);
                if (null != supplier) {
                    if ("bd_supplier".equals(supType)) {
                        bizPartner = supplier.getDynamicObject("bizpartner");
                    } else if ("src_supplier".equals(supType)) {
                        DynamicObject bdSup = supplier.getDynamicObject("supplier");
                        if (null != bdSup)
                            bizPartner = bdSup.getDynamicObject("bizpartner");
                    }
                }
            }
        }
        return bizPartner;
    }

    /**
     * Takes a registered supplier and loads the full bd_supplier record by the primary key of its
     * "supplier" reference, rather than returning the reference object itself. A null argument or
     * a missing reference gives null.
     */
    public static DynamicObject getBdSuplierBySrcSupplier(DynamicObject supplier) {
        DynamicObject bdSup = null;
        if (null == supplier)
            return null;
        if (null != supplier) {
            bdSup = supplier.getDynamicObject("supplier");
            if (null != bdSup)
                bdSup = BusinessDataServiceHelper.loadSingle(bdSup.getPkValue(), "bd_supplier");
        }
        return bdSup;
    }

    /**
     * Finds the registered supplier whose base supplier is the current user's supplier from
     * getSupplier, loading only its id.
     */
    public static DynamicObject getSrcSupplierByBdSupplier() {
        long bdSupplier = SrmCommonUtil.getPkValue(getSupplier());
        QFilter filters = new QFilter("supplier.id", "=", Long.valueOf(bdSupplier));
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle("src_supplier", "id", filters.toArray());
        return supplier;
    }

    /**
     * Returns the distinct user ids of the supplier-user rows of a business partner. Rows are
     * sorted by isadmin descending and distinct() keeps first occurrences, so admin users come
     * first. When there are no rows it returns null rather than an empty list.
     */
    public static List<Long> getUserIdsByBizPartner(long bizpartnerId) {
        DynamicObjectCollection userObjs = QueryServiceHelper.query("pur_supuser", "user.id", new QFilter[] { new QFilter("bizpartner", "=", Long.valueOf(bizpartnerId)) }, "isadmin desc");
        if (userObjs == null || userObjs.size() == 0)
            return null;
        List<Long> userIds = userObjs.stream().map(e -> Long.valueOf(e.getLong("user.id"))).distinct().collect(Collectors.toList());
        return userIds;
    }

    /**
     * Picks the first id of getUserIdsByBizPartner's ordering, which is an admin when one exists,
     * and returns 0 when the partner has no users.
     */
    public static long getUserIdByBizPartner(long bizpartnerId) {
        List<Long> userIds = getUserIdsByBizPartner(bizpartnerId);
        if (userIds == null || userIds.size() == 0)
            return 0L;
        return userIds.get(0).longValue();
    }

    /**
     * Builds a filter on "supplier.id" in two steps. The current user's formal (base) supplier ids
     * are first turned into the ids of the registered suppliers that reference them, and the
     * filter then matches those registered ids.
     */
    public static QFilter getRegistSupFilterByCurrUserId() {
        List<Long> formalSupList = PdsCommonUtils.getSupplierByUserOfBizPartner();
        DynamicObjectCollection registSupRows = QueryServiceHelper.query("src_supplier", "id", new QFilter[] { new QFilter("supplier.id", "in", formalSupList) });
        List<Long> registSupList = registSupRows.stream().map(row -> Long.valueOf(row.getLong("id"))).collect(Collectors.toList());
        QFilter qFilter = new QFilter("supplier.id", "in", registSupList);
        return qFilter;
    }

    /**
     * Gives the property path that reaches the base supplier from a row of the given type:
     * "supplier" for bd_supplier, "supplier.supplier" for src_supplier (through the registered
     * supplier's reference), and "supplier" for any other value.
     */
    public static String getSupProBySupType(String supType) {
        String filterPro = "supplier";
        if ("bd_supplier".equals(supType)) {
            filterPro = "supplier";
        } else if ("src_supplier".equals(supType)) {
            filterPro = "supplier.supplier";
        }
        return filterPro;
    }

    /**
     * The argument is not read. The type comes from the "suppliertype" value of the parameter with
     * the fixed key, and falls back to "bd_supplier" when that value is missing or blank.
     */
    public static String getSupType(DynamicObject obj) {
        Object supTypeObj = ParamUtil.getParamObj("0DUM2+6E41IA", "suppliertype");
        String supType = "bd_supplier";
        if (null != supTypeObj && String.valueOf(supTypeObj).trim().length() > 0)
            supType = String.valueOf(supTypeObj);
        return supType;
    }

    /**
     * For a base supplier the object is returned as is; for a registered supplier its "supplier"
     * reference is returned; any other type gives null.
     */
    public static DynamicObject getBdSupplier(DynamicObject obj, String supType) {
        DynamicObject bdSup = null;
        if ("bd_supplier".equals(supType)) {
            bdSup = obj;
        } else if ("src_supplier".equals(supType)) {
            bdSup = obj.getDynamicObject("supplier");
        }
        return bdSup;
    }

    /**
     * Returns the current user's supplier ids in the id space of the configured supplier type.
     * Base ids are returned unchanged, and when the type is src_supplier they are replaced by the
     * ids of registered suppliers that reference them.
     */
    public static List<Long> getAllSupIdByBizPartnerAndSupType() {
        List<Long> supIdList = PdsCommonUtils.getSupplierByUserOfBizPartner();
        String supType = getSupType(null);
        if ("src_supplier".equals(supType)) {
            DynamicObject[] supObjs = BusinessDataServiceHelper.load(supType, "id", new QFilter[] { new QFilter("supplier.id", "in", supIdList) });
            if (null != supObjs)
                supIdList = Arrays.<DynamicObject>stream(supObjs).map(obj -> Long.valueOf(PdsCommonUtils.object2Long(obj.getPkValue()))).collect(Collectors.toList());
        }
        return supIdList;
    }

    /**
     * Reads the bid-open table with its tender filters (tendered, not abandoned). The one-argument
     * overload further down reads the invite table with only a project filter.
     */
    public static Set<Long> getInviteSupplierIds(long projectId, long packageId) {
        return getEnrollOrInviteOrTenderSupplierIds("src_bidopensupplier", projectId, packageId);
    }

    /**
     * Falls back table by table until one yields ids. For example, no tendered rows but three
     * invited suppliers returns those three, and the enroll table is never queried. When all three
     * tables are empty the result is the immutable empty set.
     */
    public static Set<Long> getTenderOrInviteOrEnrollSupplierIds(long projectId, long packageId) {
        Set<Long> supplierIds = getEnrollOrInviteOrTenderSupplierIds("src_bidopensupplier", projectId, packageId);
        if (null == supplierIds || supplierIds.size() == 0)
            supplierIds = getEnrollOrInviteOrTenderSupplierIds("src_supplierinvite", projectId, packageId);
        if (null == supplierIds || supplierIds.size() == 0)
            supplierIds = getEnrollOrInviteOrTenderSupplierIds("src_enrollsupplier", projectId, packageId);
        return supplierIds;
    }

    /**
     * When no rows match it returns Collections.emptySet(), which is immutable, so callers must
     * copy the result before adding to it. Duplicate suppliers across packages collapse in the
     * set.
     */
    public static Set<Long> getEnrollOrInviteOrTenderSupplierIds(String entityName, long projectId, long packageId) {
        DynamicObject[] rows = getEnrollOrInviteOrTenderSupplierRows(entityName, projectId, packageId);
        if (rows == null || rows.length == 0)
            return Collections.emptySet();
        Set<Long> suppliers = Arrays.<DynamicObject>asList(rows).stream().map(row -> Long.valueOf(row.getLong("supplier.id"))).collect(Collectors.toSet());
        return suppliers;
    }

    /**
     * Same fallback order as getTenderOrInviteOrEnrollSupplierIds, but it returns the loaded rows;
     * the result is the last table's array, which may be empty.
     */
    public static DynamicObject[] getTenderOrInviteOrEnrollSupplierRows(long projectId, long packageId) {
        DynamicObject[] rows = getEnrollOrInviteOrTenderSupplierRows("src_bidopensupplier", projectId, packageId);
        if (null == rows || rows.length == 0)
            rows = getEnrollOrInviteOrTenderSupplierRows("src_supplierinvite", projectId, packageId);
        if (null == rows || rows.length == 0)
            rows = getEnrollOrInviteOrTenderSupplierRows("src_enrollsupplier", projectId, packageId);
        return rows;
    }

    /**
     * Shared filter for the three supplier tables: rows of the project that have a supplier. A
     * packageId of 0 or less means all packages.
     */
    public static DynamicObject[] getEnrollOrInviteOrTenderSupplierRows(String entityName, long projectId, long packageId) {
        QFilter qfilters = new QFilter("billid", "=", Long.valueOf(projectId));
        qfilters.and("supplier", ">", Long.valueOf(0L));
        if (packageId > 0L)
            qfilters.and("package", "=", Long.valueOf(packageId));
        // Bid-open rows must be tendered and not abandoned, and invite rows must be invited.
        // Enroll rows get no extra flag, and every table excludes discarded rows and rows with
        // isaptitude "2".
        if ("src_bidopensupplier".equals(entityName)) {
            qfilters.and("istender", "=", "1");
            qfilters.and("isabandon", "=", "0");
        } else if ("src_supplierinvite".equals(entityName)) {
            qfilters.and("isinvite", "=", "1");
        }
        qfilters.and("isdiscard", "=", "0");
        qfilters.and("isaptitude", "!=", "2");
        // All fields of the entity are selected so callers can read any property of the loaded
        // rows.
        String selectFields = kd.scm.common.util.DynamicObjectUtil.getSelectfields(entityName, false);
        return BusinessDataServiceHelper.load(entityName, selectFields, qfilters.toArray());
    }

    /**
     * Distinct supplier ids that pass getValidTenderSupplierFilter on the bid-open table, or the
     * immutable empty set.
     */
    public static Set<Long> getValidSupplierIds(long projectId, long packageId) {
        QFilter qfilters = getValidTenderSupplierFilter(projectId, packageId);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_bidopensupplier", "supplier.id", qfilters.toArray());
        if (rows == null || rows.size() == 0)
            return Collections.emptySet();
        Set<Long> suppliers = rows.stream().map(row -> Long.valueOf(row.getLong("supplier.id"))).collect(Collectors.toSet());
        return suppliers;
    }

    /**
     * Tendered, not abandoned, not discarded rows of the project with isaptitude other than "2",
     * optionally limited to one package when packageId is positive.
     */
    public static QFilter getValidTenderSupplierFilter(long projectId, long packageId) {
        QFilter qfilters = new QFilter("billid", "=", Long.valueOf(projectId));
        qfilters.and("istender", "=", "1");
        qfilters.and("isabandon", "=", "0");
        qfilters.and("isdiscard", "=", "0");
        qfilters.and("isaptitude", "!=", "2");
        if (packageId > 0L)
            qfilters.and("package", "=", Long.valueOf(packageId));
        return qfilters;
    }

    /**
     * Invited rows that are either confirmed or marked as purchasing agent.
     */
    public static QFilter getValidConfirmSupplierFilter(long projectId, long packageId) {
        QFilter qfilters = new QFilter("billid", "=", Long.valueOf(projectId));
        qfilters.and("isinvite", "=", "1");
        // The OR pair is built as its own filter and then ANDed in whole, so it groups as
        // (isconfirm OR ispuragent) instead of binding to the earlier conditions.
        QFilter inviteFilters = new QFilter("isconfirm", "=", "1");
        inviteFilters.or("ispuragent", "=", "1");
        qfilters.and(inviteFilters);
        qfilters.and("isdiscard", "=", "0");
        qfilters.and("isaptitude", "!=", "2");
        if (packageId > 0L)
            qfilters.and("package", "=", Long.valueOf(packageId));
        return qfilters;
    }

    /**
     * Invited, not discarded rows with isaptitude other than "2". getMsgUserIdsFromSupplier
     * applies this same filter to both the bid-open and the invite table.
     */
    public static QFilter getValidInviteSupplierFilter(long projectId, long packageId) {
        QFilter qfilters = new QFilter("billid", "=", Long.valueOf(projectId));
        qfilters.and("isinvite", "=", "1");
        qfilters.and("isdiscard", "=", "0");
        qfilters.and("isaptitude", "!=", "2");
        if (packageId > 0L)
            qfilters.and("package", "=", Long.valueOf(packageId));
        return qfilters;
    }

    /**
     * Package ids present on the bid-open table for the project, with no status flags checked. A
     * supplierId of 0 or less collects packages of all suppliers.
     */
    public static Set<Long> getInvitePackageIds(long projectId, long supplierId) {
        QFilter qfilters = new QFilter("billid", "=", Long.valueOf(projectId));
        if (supplierId > 0L)
            qfilters.and("supplier", "=", Long.valueOf(supplierId));
        DynamicObjectCollection rows = QueryServiceHelper.query("src_bidopensupplier", "package.id", qfilters.toArray());
        if (rows == null || rows.size() == 0)
            return Collections.emptySet();
        Set<Long> packages = rows.stream().map(row -> Long.valueOf(row.getLong("package.id"))).collect(Collectors.toSet());
        return packages;
    }

    /**
     * Supplier ids on the project's purchase-list rows for one list item, excluding rows without a
     * supplier. A non-null otherFilter is ANDed on top; getExcludedSupplierFilter uses it to
     * require an entry status of at least OPENED.
     */
    public static Set<Long> getPurlistSupplierIds(long projectId, long purlistId, QFilter otherFilter) {
        QFilter qfilters = new QFilter("project", "=", Long.valueOf(projectId));
        qfilters.and("purlist", "=", Long.valueOf(purlistId));
        qfilters.and("supplier", ">", Long.valueOf(0L));
        if (null != otherFilter)
            qfilters.and(otherFilter);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "suppliertype,supplier.id", qfilters.toArray());
        if (rows == null || rows.size() == 0)
            return Collections.emptySet();
        Set<Long> suppliers = rows.stream().map(row -> Long.valueOf(row.getLong("supplier.id"))).collect(Collectors.toSet());
        return suppliers;
    }

    /**
     * Reads the project's "src_itemsupplier" component data and scans its entries for the first
     * one whose purlist id matches. It returns the ids in that entry's multi-basedata "supplier"
     * field, read through "fbasedataid.id". No component, no entries or no matching entry each
     * give an empty set.
     */
    public static Set<Long> getItemSupplierIds(long projectId, long purlistId) {
        DynamicObject proItemSupObj = TemplateUtil.getComponentData(String.valueOf(projectId), "src_itemsupplier");
        if (null == proItemSupObj)
            return Collections.emptySet();
        DynamicObjectCollection proItemSupRows = proItemSupObj.getDynamicObjectCollection("entryentity");
        if (proItemSupRows == null || proItemSupRows.size() == 0)
            return Collections.emptySet();
        for (DynamicObject proItemSupRow : proItemSupRows) {
            if (purlistId == proItemSupRow.getLong("purlist.id")) {
                DynamicObjectCollection rows = proItemSupRow.getDynamicObjectCollection("supplier");
                Set<Long> suppliers = rows.stream().map(row -> Long.valueOf(row.getLong("fbasedataid.id"))).collect(Collectors.toSet());
                return suppliers;
            }
        }
        return Collections.emptySet();
    }

    /**
     * Handles only the first change of the event; a null first change is ignored. The new value is
     * taken as the selected supplier object, and the change's row index is passed on.
     */
    public static void supplierChangedHandle(IDataModel model, PropertyChangedArgs e) {
        ChangeData[] change = e.getChangeSet();
        if (change[0] == null)
            return;
        supplierChangedHandle(model, e, (DynamicObject)change[0].getNewValue(), change[0].getRowIndex());
    }

    /**
     * Fills a supplier entry row after its supplier changes. Null values and objects that are not
     * bd_supplier or srm_supplier base data are ignored. The supplier is reloaded in full by its
     * own entity type before link-man data is read from it.
     */
    public static void supplierChangedHandle(IDataModel model, PropertyChangedArgs e, DynamicObject supplier, int index) {
        if (null == supplier)
            return;
        if (!isSupplierBaseData(supplier))
            return;
        HashMap<String, String> supMap = new HashMap<String, String>(2);
        Object supplierType = model.getValue("suppliertype", index);
        DynamicObject loadSup = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), supplier.getDynamicObjectType().getName());
        // The row's own suppliertype chooses the link-man source: registered suppliers use the
        // registered link man, and base suppliers use the base link man and also refresh name and
        // credit code. For any other type supMap stays empty, so the contact fields below are all
        // set to null.
        if ("src_supplier".equals(String.valueOf(supplierType))) {
            supMap = PdsLinkManFacade.getRegSupplierLinkMan(loadSup);
        } else if ("bd_supplier".equals(String.valueOf(supplierType))) {
            supMap = PdsLinkManFacade.getSupplierLinkMan(loadSup);
            model.setValue("supname", loadSup.getString("name"), index);
            model.setValue("societycreditcode", loadSup.getString("societycreditcode"), index);
        }
        model.setValue("linkman", supMap.get("linkman"), index);
        model.setValue("phone", supMap.get("phone"), index);
        model.setValue("duty", supMap.get("duty"), index);
        model.setValue("email", supMap.get("email"), index);
        model.setValue("address", supMap.get("address"), index);
        // Supplier users picked for the previous supplier are cleared.
        model.setValue("supplieruser", null, index);
        // A new row with no package takes the package of the row above. For example, if row 3 is
        // empty and row 2 has package P, row 3 gets P.
        if (index > 0 && model.getValue("package", index - 1) != null &&
                model.getValue("package", index) == null) {
            model.setValue("package", model.getValue("package", index - 1), index);
        }
    }

    /**
     * Fills a supplier entity object from a base supplier id, and is a no-op when the id is 0. The
     * type is forced to "bd_supplier" and contacts come from the base supplier's link man.
     */
    public static void setBdSupplierInfo(long supplierId, DynamicObject supplierObj) {
        if (supplierId == 0L)
            return;
        DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingle(Long.valueOf(supplierId), "bd_supplier");
        supplierObj.set("suppliertype", "bd_supplier");
        supplierObj.set("supplier", Long.valueOf(supplierId));
        supplierObj.set("supname", bdSupplier.getString("name"));
        supplierObj.set("societycreditcode", bdSupplier.getString("societycreditcode"));
        Map<String, String> supMap = PdsLinkManFacade.getSupplierLinkMan(bdSupplier);
        supplierObj.set("linkman", supMap.get("linkman"));
        supplierObj.set("phone", supMap.get("phone"));
        supplierObj.set("duty", supMap.get("duty"));
        supplierObj.set("email", supMap.get("email"));
        supplierObj.set("address", supMap.get("address"));
    }

    /**
     * Populates an invite row for a base supplier in one package of the bill. Both the reference
     * fields and their "_id" columns are set. The row is marked invited, confirmed and selected
     * with source "9", the same source copySupplierInfo sets when a row has no matching invite
     * record.
     */
    public static void setInviteSupplierEntry(DynamicObject supEntryObj, DynamicObject supplier, long billId, long packageId) {
        supEntryObj.set("billid", Long.valueOf(billId));
        supEntryObj.set("package", Long.valueOf(packageId));
        supEntryObj.set("package_id", Long.valueOf(packageId));
        supEntryObj.set("suppliertype", "bd_supplier");
        supEntryObj.set("supplier", Long.valueOf(SrmCommonUtil.getPkValue(supplier)));
        supEntryObj.set("supplier_id", Long.valueOf(SrmCommonUtil.getPkValue(supplier)));
        supEntryObj.set("supname", supplier.getString("name"));
        supEntryObj.set("societycreditcode", supplier.getString("societycreditcode"));
        Map<String, String> linkMap = PdsLinkManFacade.getSupplierLinkMan(supplier.getPkValue());
        supEntryObj.set("linkman", linkMap.get("linkman"));
        supEntryObj.set("phone", linkMap.get("phone"));
        supEntryObj.set("isinvite", "1");
        supEntryObj.set("isconfirm", '1');
        supEntryObj.set("source", "9");
        supEntryObj.set("isselect", '1');
    }

    /**
     * The multi-basedata field on the bill holds supplier-user (pur_supuser) ids. They are mapped
     * to the platform user ids those records point to.
     */
    public static Set<Long> getSupplierUserIdSet(DynamicObject billObj, String multiBasedataField) {
        Set<Long> supUserIds = MultiBasedataUtils.getBasedataIdSet(billObj, multiBasedataField);
        DynamicObjectCollection userObjs = QueryServiceHelper.query("pur_supuser", "user.id", new QFilter[] { new QFilter("id", "in", supUserIds) });
        if (null != userObjs)
            return userObjs.stream().map(e -> Long.valueOf(e.getLong("user.id"))).collect(Collectors.toSet());
        return Collections.emptySet();
    }

    /**
     * Collects the ids of the current user's bos_bizpartneruser rows; these are link-row ids, not
     * partner ids. The DataSet is closed by try-with-resources after iteration.
     */
    public static final Set<Long> getSupplierUserIdsByCurrUserId() {
        final Set<Long> pkIds = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BizPartnerUtil", "bos_bizpartneruser", "id",
                new QFilter[] { new QFilter("user", "=", RequestContext.get().getCurrUserId())}, "id")) {
            dataSet.forEach(row -> pkIds.add(row.getLong("id")));
        }
        return pkIds;
    }

    /**
     * Merges the "supplieruser" entries of every invite row of the project and supplier, one row
     * per package, so the same user can appear more than once. It returns null when the supplier
     * has no invite rows.
     */
    public static DynamicObjectCollection getSupplierUser(long projectId, long supplierId) {
        QFilter qfilter = new QFilter("billid", "=", Long.valueOf(projectId))
                .and("supplier", "=", Long.valueOf(supplierId));
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_supplierinvite", "supplieruser", qfilter.toArray());
        if (null == rows || rows.length == 0)
            return null;
        DynamicObjectCollection supplierUsers = new DynamicObjectCollection();
        for (DynamicObject row : rows)
            supplierUsers.addAll(row.getDynamicObjectCollection("supplieruser"));
        return supplierUsers;
    }

    /**
     * Copies the supplier users onto the object only when some exist; otherwise the current value
     * is left alone.
     */
    public static void setSupplierUser(DynamicObject currentObj, long projectId, long supplierId) {
        DynamicObjectCollection supplierUsers = getSupplierUser(projectId, supplierId);
        if (supplierUsers != null && supplierUsers.size() > 0) {
            MultiBasedataUtils.setMultiBasedataForObject(currentObj, supplierUsers, "supplieruser");
        }
    }

    /**
     * Sets ispuragent to "1" when any invite row of the supplier in the project is an agent. It
     * never clears the flag.
     */
    public static void setIsPurAgent(DynamicObject currentObj, long projectId, long supplierId) {
        QFilter qfilter = new QFilter("billid", "=", Long.valueOf(projectId));
        qfilter.and("supplier", "=", Long.valueOf(supplierId));
        qfilter.and("ispuragent", "=", "1");
        if (QueryServiceHelper.exists("src_supplierinvite", qfilter.toArray())) {
            currentObj.set("ispuragent", "1");
        }
    }

    /**
     * Writes the users into the model at the given row as an Object[] of ids. The list keeps
     * duplicates from several packages, unlike the Set used by the row overload below.
     */
    public static void setSupplierUser2Entry(IDataModel model, int index, long projectId, long supplierId) {
        DynamicObjectCollection supplierUsers = getSupplierUser(projectId, supplierId);
        if (supplierUsers != null && supplierUsers.size() > 0) {
            List<Long> supplierUserList = supplierUsers.stream()
                    .map(row -> Long.valueOf(row.getLong("fbasedataid.id"))).collect(Collectors.toList());
            Object[] basedataIds = supplierUserList.toArray();
            model.setValue("supplieruser", basedataIds, index);
        }
    }

    /**
     * Deduplicates user ids across packages before writing them to the entry row's multi-basedata
     * field.
     */
    public static void setSupplierUser2Entry(DynamicObject row, long projectId, long supplierId) {
        DynamicObjectCollection supplierUsers = getSupplierUser(projectId, supplierId);
        if (supplierUsers != null && supplierUsers.size() > 0) {
            Set<Long> baseDataIdSet = supplierUsers.stream()
                    .map(e -> Long.valueOf(e.getLong("fbasedataid.id"))).collect(Collectors.toSet());
            MultiBasedataUtils.setMultiBasedataForEntryRow(row, baseDataIdSet, "supplieruser");
        }
    }

    /**
     * True only for a non-null row whose suppliertype is exactly "bd_supplier".
     */
    public static boolean isBdSupplier(DynamicObject row) {
        if (row != null) {
            String suppliertype = row.getString("suppliertype");
            if ("bd_supplier".equals(suppliertype))
                return true;
        }
        return false;
    }

    /**
     * Loads the base supplier through the cache and compares its status number with the fixed code
     * "QZGYS". A missing supplier or status gives false.
     */
    public static boolean isQZGYS(long supplierId) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(supplierId),
                "bd_supplier");
        if (supplier != null) {
            DynamicObject status = supplier.getDynamicObject("supplier_status");
            if (status != null)
                return ("QZGYS".equals(status.getString("number")));
        }
        return false;
    }

    /**
     * Creates a new supplier row for an enrollment. Its primary key is assigned immediately
     * through ORM, before any save. The row is tied to the project through both billid and the
     * string parentid, and fseq takes indexSeq as passed. Type, supplier and package come from the
     * context and arguments, and contact fields are copied from the enrollment bill in the
     * context.
     */
    public static DynamicObject createSupplierObj(String entityName, PdsEnrollContext context, int indexSeq, long packageId) {
        DynamicObject supplierObj = BusinessDataServiceHelper.newDynamicObject(entityName);
        ORM.create().setPrimaryKey(supplierObj);
        supplierObj.set("billid", Long.valueOf(context.getProjectId()));
        supplierObj.set("parentid", String.valueOf(context.getProjectId()));
        supplierObj.set("fseq", Integer.valueOf(indexSeq++));
        supplierObj.set("suppliertype", "bd_supplier");
        supplierObj.set("supplier_id", Long.valueOf(context.getSupplierId()));
        supplierObj.set("package_id", Long.valueOf(packageId));
        supplierObj.set("linkman", context.getBillObj().getString("linkman"));
        supplierObj.set("duty", context.getBillObj().getString("duty"));
        supplierObj.set("phone", context.getBillObj().getString("phone"));
        supplierObj.set("address", context.getBillObj().getString("address"));
        supplierObj.set("email", context.getBillObj().getString("email"));
        supplierObj.set("remark", context.getBillObj().getString("remark"));
        supplierObj.set("societycreditcode", context.getBillObj().getString("societycreditcode"));
        return supplierObj;
    }

    /**
     * Reloads entries by id with every field of the entity selected.
     */
    public static DynamicObject[] reloadSupplierArray(String entityName, Set<Long> entryIds) {
        QFilter qfilter = new QFilter("id", "in", entryIds);
        String selectFields = kd.scm.common.util.DynamicObjectUtil.getSelectfields(entityName, false);
        return BusinessDataServiceHelper.load(entityName, selectFields, qfilter.toArray());
    }

    public static List<DynamicObject> reloadSupplierList(String entityName, Set<Long> entryIds) {
        DynamicObject[] supplierArray = reloadSupplierArray(entityName, entryIds);
        // Arrays.asList gives a fixed-size list backed by the array, so add or remove on the
        // result throws UnsupportedOperationException.
        return Arrays.asList(supplierArray);
    }

    /**
     * Copies the reloaded rows into a new DynamicObjectCollection.
     */
    public static DynamicObjectCollection reloadSupplierCollection(String entityName, Set<Long> entryIds) {
        DynamicObject[] supplierArray = reloadSupplierArray(entityName, entryIds);
        DynamicObjectCollection supplierList = new DynamicObjectCollection();
        supplierList.addAll(Arrays.asList(supplierArray));
        return supplierList;
    }

    /**
     * Keeps agent flags consistent across rows: after a flag changes on the current row, every
     * other row with the same supplier gets the current row's values. For example, if rows 0 and 2
     * both hold supplier S and row 0 is ticked as purchasing agent, row 2 is set to true. A null
     * field name skips that flag.
     */
    public static void isPuragentChangedHandle(IFormView view, int currIndex, String isPurAgentField,
                                               String isFeeAgentField, String isPurAptitudeField) {
        // Apply and demand forms are excluded outright.
        if ("src_apply".equals(view.getEntityId()) || "src_demand".equals(view.getEntityId()) ||
                "src_demand_comp".equals(view.getEntityId()))
            return;
        // Proceeds only when the project (read from the parent view's bill, or from its "project"
        // field for non-project bills) has managetype "2". Any exception while reading the parent
        // view or project, such as a missing parent, ends the method silently.
        try {
            DynamicObject billObj = view.getParentView().getModel().getDataEntity();
            if (PdsCommonUtils.isNotProjectBill(view.getParentView().getEntityId()))
                billObj = billObj.getDynamicObject("project");
            if (!"2".equals(billObj.getString("managetype")))
                return;
        } catch (Exception e) {
            return;
        }
        DynamicObject currRow = view.getModel().getEntryRowEntity("entrysupplier", currIndex);
        long supplierId = SrmCommonUtil.getPkValue(currRow.getDynamicObject("supplier"));
        boolean isPurAgent = (null != isPurAgentField) ? currRow.getBoolean(isPurAgentField) : false;
        boolean isFeeAgent = (null != isFeeAgentField) ? currRow.getBoolean(isFeeAgentField) : false;
        boolean isPurAptitude = (null != isPurAptitudeField) ? currRow.getBoolean(isPurAptitudeField) : false;
        // The index is counted by hand so it matches the model row index used by setValue.
        int index = 0;
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entrysupplier");
        for (DynamicObject row : rows) {
            if (index != currIndex) {
                long supplierId2 = SrmCommonUtil.getPkValue(row.getDynamicObject("supplier"));
                if (supplierId == supplierId2) {
                    if (null != isPurAgentField)
                        view.getModel().setValue(isPurAgentField, Boolean.valueOf(isPurAgent), index);
                    if (null != isFeeAgentField)
                        view.getModel().setValue(isFeeAgentField, Boolean.valueOf(isFeeAgent), index);
                    if (null != isPurAptitudeField)
                        view.getModel().setValue(isPurAptitudeField, Boolean.valueOf(isPurAptitude), index);
                }
            }
            index++;
        }
    }

    /**
     * Same as the five-argument form, without an aptitude field.
     */
    public static void isPuragentChangedHandle(IFormView view, int currIndex, String isPurAgentField, String isFeeAgentField) {
        isPuragentChangedHandle(view, currIndex, isPurAgentField, isFeeAgentField, null);
    }

    /**
     * Prefers the first admin user in list order. Without an admin it takes the user with the
     * latest modifytime, ignoring users that have none. An empty list, or one where no user
     * qualifies, gives null.
     */
    public static DynamicObject getQualifiedSupplierUser(List<DynamicObject> list) {
        DynamicObject bizObj = list.stream().filter(s -> s.getBoolean("isadmin")).findFirst().orElse(null);
        if (Objects.isNull(bizObj))
            bizObj = list.stream()
                    .filter(s -> Objects.nonNull(s.getDate("modifytime")))
                    .max(Comparator.comparing(s -> s.getDate("modifytime"), Date::compareTo)).orElse(null);
        return bizObj;
    }

    /**
     * Creates a missing enroll row for each invited supplier of the project, copied from its
     * invite row, then saves them together. Nothing happens when there are no invite rows.
     */
    public static void createEnrollSupEntry(DynamicObject projectObj) {
        long projectId = SrmCommonUtil.getPkValue(projectObj);
        String manageType = PdsCommonUtils.object2String(projectObj.getString("managetype"), "1");
        DynamicObject[] inviteRows = getSupplierRows(projectId, "src_supplierinvite", "billid");
        DynamicObject[] enrollRows = getSupplierRows(projectId, "src_enrollsupplier", "billid");
        if (inviteRows.length == 0)
            return;
        Map<String, DynamicObject> enrollMap = null, inviteMap = null;
        // Under managetype "2" rows match by "packageId_supplierId", otherwise by supplier alone;
        // duplicate keys collapse to the first row. For example, invites (P1,S1),(P2,S1) with
        // enroll (P1,S1) give one new row for P2 under type "2" and none otherwise.
        if ("2".equals(manageType)) {
            enrollMap = Arrays.<DynamicObject>asList(enrollRows).stream()
                    .collect(Collectors.groupingBy(e -> String.valueOf(e.getLong("package.id")) + '_' +
                            String.valueOf(e.getLong("supplier.id")), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
            inviteMap = Arrays.<DynamicObject>asList(inviteRows).stream()
                    .collect(Collectors.groupingBy(e -> String.valueOf(e.getLong("package.id")) + '_' +
                            String.valueOf(e.getLong("supplier.id")), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
        } else {
            enrollMap = Arrays.<DynamicObject>asList(enrollRows).stream()
                    .collect(Collectors.groupingBy(e -> String.valueOf(e.getLong("supplier.id")), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
            inviteMap = Arrays.<DynamicObject>asList(inviteRows).stream()
                    .collect(Collectors.groupingBy(e -> String.valueOf(e.getLong("supplier.id")), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
        }
        List<String> properties = null;
        // Capacity hint: the surplus of invite rows over enroll rows, or 8 when there is no
        // surplus.
        List<DynamicObject> enrollSupObjs = new ArrayList<>((inviteRows.length - enrollRows.length) > 0 ? (inviteRows.length - enrollRows.length) : 8);
        Set<String> excludedFields = new HashSet<>(4);
        // properties stays null here because copySupplierValues only reassigns its own parameter,
        // so the property list is recomputed for each new row.
        for (Map.Entry<String, DynamicObject> entry : inviteMap.entrySet()) {
            if (null == enrollMap.get(entry.getKey())) {
                DynamicObject enrollObj = copySupplierValues("src_enrollsupplier", entry.getValue(), properties, excludedFields, enrollRows.length);
                enrollObj.set("isselect", "1");
                enrollSupObjs.add(enrollObj);
            }
        }
        PdsCommonUtils.saveDynamicObjects(enrollSupObjs);
    }

    /**
     * Loads every field of the entity's rows whose keyField equals the project id.
     */
    public static DynamicObject[] getSupplierRows(long projectId, String entityName, String keyField){
        QFilter qfilters = new QFilter(keyField, "=", Long.valueOf(projectId));
        String selectFields = kd.scm.common.util.DynamicObjectUtil.getSelectfields(entityName, false);
        return BusinessDataServiceHelper.load(entityName, selectFields, qfilters.toArray());
    }

    /**
     * Creates an empty object of the target entity and copies oldObj's values into it. When no
     * property list is given, all properties of the new object are used. Both excludedFields and
     * index are passed through to PdsCommonUtils.copyDynamicObjectValue.
     */
    public static DynamicObject copySupplierValues(String newEntityName, DynamicObject oldObj, List<String> properties, Set<String> excludedFields, int index) {
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(newEntityName);
        if (null == properties)
            properties = kd.scm.common.util.DynamicObjectUtil.getDynamicAllProperties(newObj);
        PdsCommonUtils.copyDynamicObjectValue(oldObj, newObj, properties, excludedFields, index);
        return newObj;
    }

    /**
     * Builds the project filter, adding package and supplier conditions only for positive ids, and
     * returns the combined keys.
     */
    public static Set<String> getPackageId_SupplierIdSet(long projectId, long packageId, long supplierId, String entityName) {
        QFilter qfilters = new QFilter("billid", "=", Long.valueOf(projectId));
        if (packageId > 0L)
            qfilters.and("package", "=", Long.valueOf(packageId));
        if (supplierId > 0L)
            qfilters.and("supplier", "=", Long.valueOf(supplierId));
        return getPackageId_SupplierIdSet(qfilters, entityName);
    }

    /**
     * Keys join package and supplier ids with an underscore, e.g. package 101 and supplier 205
     * give "101_205". The empty case returns a new mutable HashSet.
     */
    public static Set<String> getPackageId_SupplierIdSet(QFilter qfilters, String entityName) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "package.id,supplier.id", qfilters.toArray());
        if (rows == null || rows.size() == 0)
            return new HashSet<>();
        return rows.stream().map(row ->
                String.valueOf(row.getLong("package.id")) + '_' + String.valueOf(row.getLong("supplier.id"))).collect(Collectors.toSet());
    }

    /**
     * Union of supplier ids across the enroll, invite and bid-open tables for the project, with no
     * status flags applied.
     */
    public static Set<Long> getAllSupplierIds(long projectId) {
        Set<Long> supplierIds = new HashSet<>();
        supplierIds.addAll(getSupplierIds(projectId, "src_enrollsupplier"));
        supplierIds.addAll(getSupplierIds(projectId, "src_supplierinvite"));
        supplierIds.addAll(getSupplierIds(projectId, "src_bidopensupplier"));
        return supplierIds;
    }

    /**
     * Distinct supplier ids of all rows of the project in the given table, or the immutable empty
     * set.
     */
    public static Set<Long> getSupplierIds(long projectId, String entityName) {
        QFilter qfilters = new QFilter("billid", "=", Long.valueOf(projectId));
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "supplier.id", qfilters.toArray());
        if (rows == null || rows.size() == 0)
            return Collections.emptySet();
        Set<Long> suppliers = rows.stream().map(row -> Long.valueOf(row.getLong("supplier.id"))).collect(Collectors.toSet());
        return suppliers;
    }

    /**
     * Decides by the object's entity type name, accepting base and SRM supplier records.
     */
    public static boolean isSupplierBaseData(DynamicObject baseDataObj) {
        return ("bd_supplier".equals(baseDataObj.getDataEntityType().getName()) ||
                "srm_supplier".equals(baseDataObj.getDataEntityType().getName()));
    }

    /**
     * Suppliers on the project's purchase-list rows whose entry status is OPENED and whose result
     * is in the result values from PdsParameterUtils.
     */
    public static Set<Long> getContractSuppliers(long projectId) {
        Set<String> resultValueSet = PdsParameterUtils.getResultValueSet();
        QFilter qFilters = new QFilter("project", "=", Long.valueOf(projectId));
        qFilters.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
        qFilters.and("result", "in", resultValueSet);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "suppliertype,supplier.id", qFilters.toArray());
        return rows.stream().map(e -> Long.valueOf(e.getLong("supplier.id"))).collect(Collectors.toSet());
    }

    /**
     * Returns the input suppliers that have no enabled supplier-user account. The result is keyed
     * by business partner id, not supplier id, and its values are query rows with id, name and
     * bizpartner.
     */
    public static Map<Long, DynamicObject> getNoAccountSupplier(Map<Long, DynamicObject> supplierIdMap) {
        QFilter filter = new QFilter("id", "in", supplierIdMap.keySet());
        DynamicObjectCollection supCols = QueryServiceHelper.query("bd_supplier", "id,name,bizpartner", filter.toArray());
        Map<Long, DynamicObject> bizpartnerIDSupMap = new HashMap<>();
        // Suppliers without a business partner (id 0) are dropped and never appear in the result.
        for (DynamicObject supCol : supCols) {
            Long bizPartnerID = Long.valueOf(supCol.getLong("bizpartner"));
            if (bizPartnerID.longValue() != 0L)
                bizpartnerIDSupMap.put(bizPartnerID, supCol);
        }
        QFilter[] qFilters = { (new QFilter("bizpartner", "in", bizpartnerIDSupMap.keySet())).and("enable", "=", "1") };
        // Each enabled user row removes its partner. For example, suppliers A (partner 10) and B
        // (partner 20) with one enabled user of partner 10 give {20: B}.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("SrcItemSupplierAccountValidator", "pur_supuser", "bizpartner,user", qFilters, "user")) {
            dataSet.forEach(row -> bizpartnerIDSupMap.remove(row.getLong("bizpartner")));
        }
        return bizpartnerIDSupMap;
    }

    /**
     * Builds the filter limiting which suppliers may be added. When the invite helper is opened
     * from any parent other than the invite change, item-supplier change or add-supplier bills,
     * the result is null, meaning no restriction.
     */
    public static QFilter getAddSupplierFilter(DynamicObject billObj, DynamicObject pBillObj, long projectId, long purlistId) {
        String entityId = billObj.getDataEntityType().getName();
        String pEntityId = pBillObj.getDataEntityType().getName();
        if ("pds_invitehelper".equals(entityId) && !"src_invitesupplier_chg".equals(pEntityId)
                && !"src_itemsupplier_chg".equals(pEntityId) && !"src_addsupplier".equals(pEntityId))
            return null;
        QFilter supplierFilter = null;
        String addSupplierType = getAddSupplierType(billObj);
        // Type "0" excludes suppliers already on the project or list, type "1" allows only the
        // project's invited suppliers, and "2" or any other value leaves the filter null.
        switch (addSupplierType) {
            case "0":
                supplierFilter = getExcludedSupplierFilter(billObj, pBillObj, projectId, purlistId);
                break;
            case "1":
                supplierFilter = getProjectSupplierFilter(projectId);
                break;
            case "2":
                break;
        }
        return supplierFilter;
    }

    /**
     * Reads the project from "projectf7" on change bills and from "project" on add-supplier and
     * helper bills. The type then comes from the flow configuration's "isAddInviteSupplier"
     * parameter for the project's source type. A missing project, another entity or an empty value
     * all yield "2".
     */
    public static String getAddSupplierType(DynamicObject billObj) {
        DynamicObject projectObj = null;
        String entityId = billObj.getDataEntityType().getName();
        switch (entityId) {
            case "src_invitesupplier_chg":
            case "src_itemsupplier_chg":
                projectObj = billObj.getDynamicObject("projectf7");
                break;
            case "src_addsupplier":
            case "pds_invitehelper":
                projectObj = billObj.getDynamicObject("project");
                break;
        }
        if (null == projectObj)
            return "2";
        long projectId = projectObj.getLong("id");
        long sourceFlowId = projectObj.getLong("srctype.id");
        return PdsCommonUtils.object2String(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isAddInviteSupplier", "2", projectId), "2");
    }

    /**
     * Chooses which suppliers to exclude by bill type: purchase-list suppliers for add-supplier
     * bills, item suppliers for item-supplier changes, and invite rows otherwise. No ids gives
     * null, so nothing is excluded.
     */
    public static QFilter getExcludedSupplierFilter(DynamicObject billObj, DynamicObject pBillObj, long projectId, long purlistId) {
        Set<Long> supplierIds = null;
        String entityId = billObj.getDataEntityType().getName();
        String pEntityId = pBillObj.getDataEntityType().getName();
        if ("src_addsupplier".equals(entityId)) {
            QFilter qfilter = null;
            // From a negotiation bill only purchase-list rows with entry status at least OPENED
            // count.
            if ("src_negotiatebill".equals(pEntityId))
                qfilter = new QFilter("entrystatus", ">=", ProjectStatusEnums.OPENED.getValue());
            supplierIds = getPurlistSupplierIds(projectId, purlistId, qfilter);
        } else if ("src_itemsupplier_chg".equals(entityId)) {
            supplierIds = getItemSupplierIds(projectId, purlistId);
        } else {
            supplierIds = getInviteSupplierIds(projectId);
        }
        if (null != supplierIds && supplierIds.size() > 0)
            return new QFilter("id", "not in", supplierIds);
        return null;
    }

    /**
     * Restricts selection to the project's invite-table suppliers, or returns null when none
     * exist.
     */
    public static QFilter getProjectSupplierFilter(long projectId) {
        Set<Long> inviteSupplierIds = getInviteSupplierIds(projectId);
        if (null != inviteSupplierIds && inviteSupplierIds.size() > 0)
            return new QFilter("id", "in", inviteSupplierIds);
        return null;
    }

    /**
     * Unlike the two-argument overload, this reads the invite table with only the project filter,
     * so uninvited or discarded rows count as well.
     */
    public static Set<Long> getInviteSupplierIds(long projectId) {
        QFilter qfilter = new QFilter("billid", "=", Long.valueOf(projectId));
        DynamicObjectCollection rows = QueryServiceHelper.query("src_supplierinvite", "supplier.id", qfilter.toArray());
        return rows.stream().map(e -> Long.valueOf(e.getLong("supplier.id")))
                .collect(Collectors.toSet());
    }

    /**
     * Reacts to a change of a row's supplier users. With users selected it picks one by
     * getQualifiedSupplierUser and copies that platform user's name, phone and email into the row.
     * Each entry is reduced to its referenced user object first.
     */
    public static void resetLinkManInfo(IFormView view, PropertyChangedArgs evt) {
        ChangeData changeData = evt.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        int currIndex = changeData.getRowIndex();
        if (!Objects.isNull(newValue) && ((DynamicObjectCollection)newValue).size() != 0) {
            List<DynamicObject> userList = ((DynamicObjectCollection)newValue).stream().map(col -> col.getDynamicObject("fbasedataid")).distinct().collect(Collectors.toList());
            DynamicObject userObj = getQualifiedSupplierUser(userList);
            if (Objects.nonNull(userObj)) {
                long userId = userObj.getLong("user.id");
                DynamicObject obj = QueryServiceHelper.queryOne("bos_user", "id,name,phone,email", new QFilter[] { new QFilter("id", "=", Long.valueOf(userId)) });
                view.getModel().setValue("linkman", obj.getString("name"), currIndex);
                view.getModel().setValue("phone", obj.getString("phone"), currIndex);
                view.getModel().setValue("email", obj.getString("email"), currIndex);
            }
            return;
        }
        // When the users are cleared, contacts are restored from the row's supplier. The entry
        // name comes from the changed property's parent, and supplierChangedHandle also resets
        // supplieruser.
        DynamicObject row = view.getModel().getEntryRowEntity(evt.getProperty().getParent().getName(), currIndex);
        if (null != row && null != row.getDynamicObject("supplier"))
            supplierChangedHandle(view.getModel(), evt, row.getDynamicObject("supplier"), currIndex);
    }

    /**
     * Collects message recipients into the two caller-supplied sets and reports whether any
     * supplier row was found. The same invite-validity filter is tried on the bid-open table and
     * then on the invite table. Enroll rows are read last, filtered only by project.
     */
    public static boolean getMsgUserIdsFromSupplier(long projectId, Set<Long> bizPartnerIds, Set<Long> specialSupUserIds) {
        QFilter qfilters = getValidInviteSupplierFilter(projectId, 0L);
        // When agent suppliers' users are not to be messaged, agent rows are excluded before any
        // table is queried.
        if (!MessageUtil.isSendMsgAgentSupUser())
            qfilters.and("ispuragent", "=", "0");
        boolean isSucced = getMsgUserIdsFromSupplier("src_bidopensupplier", qfilters, bizPartnerIds, specialSupUserIds);
        if (!isSucced)
            isSucced = getMsgUserIdsFromSupplier("src_supplierinvite", qfilters, bizPartnerIds, specialSupUserIds);
        if (!isSucced) {
            qfilters = new QFilter("billid", "=", Long.valueOf(projectId));
            isSucced = getMsgUserIdsFromSupplier("src_enrollsupplier", qfilters, bizPartnerIds, specialSupUserIds);
        }
        return isSucced;
    }

    /**
     * For bid-open and invite rows, the explicitly chosen supplier users are added. For every row,
     * including enroll rows, the supplier's business partner is added. The sets are only appended
     * to, never cleared.
     */
    public static boolean getMsgUserIdsFromSupplier(String entityName, QFilter qfilters, Set<Long> bizPartnerIds, Set<Long> specialSupUserIds) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, "suppliertype,supplier,supplieruser", new QFilter[] { qfilters });
        for (DynamicObject row : rows) {
            if (!"src_enrollsupplier".equals(entityName)) {
                DynamicObjectCollection supplierUsers = row.getDynamicObjectCollection("supplieruser");
                specialSupUserIds.addAll((Collection<? extends Long>)supplierUsers.stream()
                        .map(user -> Long.valueOf(user.getLong("fbasedataid.id")))
                        .collect(Collectors.toSet()));
            }
            bizPartnerIds.add(BizPartnerUtil.getBizPartnerBySupplier(row.getLong("supplier.id")));
        }
        return (rows.length > 0);
    }

    /**
     * Queries SRM supplier records joined to their aptitude entries, giving one row per entry.
     * Disabled suppliers are excluded, and entries with a blank name or no end date are skipped.
     * With isOnlyInvalid only entries for which SrcDateUtils.isBeforeDateTo(now, dateTo) is false
     * are kept; otherwise every dated entry is returned.
     */
    public static List<DynamicObject> isSupplierAptitude(List<Long> supplierList, boolean isOnlyInvalid) {
        List<DynamicObject> result = new ArrayList<>(16);
        QFilter aptitudeFilter = new QFilter("supplier", "in", supplierList);
        aptitudeFilter.and("supplier", ">", Long.valueOf(0L));
        // These two status ids are the same ones returned by getInvalidSupplier_StatusIdSet.
        aptitudeFilter.and("supplier_status", "not in", PdsCommonUtils.buildSet(Long.valueOf(880834131733251072L), Long.valueOf(880835708355347456L)));
        aptitudeFilter.and("enable", "!=", "0");
        Date currentDate = TimeServiceHelper.now();
        String selectFields = "id,supplier.id,supplier.name,entry_aptitude.aptitudetype1.id,entry_aptitude.aptitudename,entry_aptitude.aptitudenumber,entry_aptitude.dateto";
        DynamicObjectCollection rows = QueryServiceHelper.query("srm_supplier", selectFields, aptitudeFilter.toArray());
        for (DynamicObject row : rows) {
            if (StringUtils.isBlank(row.get("entry_aptitude.aptitudename")))
                continue;
            Date dateTo = row.getDate("entry_aptitude.dateto");
            if (Objects.isNull(dateTo))
                continue;
            if (isOnlyInvalid) {
                if (!SrcDateUtils.isBeforeDateTo(currentDate, dateTo))
                    result.add(row);
                continue;
            }
            result.add(row);
        }
        return result;
    }

    /**
     * A non-empty orgIdSet restricts both checks to those organizations, and a null or empty set
     * means any organization. At least one enabled base supplier must match, otherwise the result
     * is false. Suppliers with no SRM record at all count as valid.
     */
    public static boolean isExistsValidSupplier(List<Long> supplierList, Set<Long> orgIdSet) {
        QFilter bdSupFilter = new QFilter("id", "in", supplierList);
        if (null != orgIdSet && orgIdSet.size() > 0)
            bdSupFilter.and("org", "in", orgIdSet);
        bdSupFilter.and("enable", "=", "1");
        if (!QueryServiceHelper.exists("bd_supplier", bdSupFilter.toArray()))
            return false;
        QFilter srmSupFilter = new QFilter("supplier", "in", supplierList);
        DynamicObjectCollection rows = QueryServiceHelper.query("srm_supplier", "org.id,supplier_status.id,enable", srmSupFilter.toArray());
        if (rows.size() == 0) {
            return true;
        } else {
            // With SRM records present, true only when some enabled record in an allowed
            // organization has a status in the valid status set.
            Set<Long> statusIds = getValidSupplier_StatusIdSet();
            for (DynamicObject row : rows) {
                if (!row.getBoolean("enable"))
                    continue;
                long orgId = row.getLong("org.id");
                if (null != orgIdSet && orgIdSet.size() > 0 && !orgIdSet.contains(Long.valueOf(orgId)))
                    continue;
                long statusId = row.getLong("supplier_status.id");
                if (statusIds.contains(Long.valueOf(statusId)))
                    return true;
            }
            return false;
        }
    }

    /**
     * Status record ids treated as valid by isExistsValidSupplier. The single id of the formal set
     * is also in this set.
     */
    public static Set<Long> getValidSupplier_StatusIdSet() {
        Set<Long> statusSet = new HashSet<>(4);
        statusSet.add(Long.valueOf(1899356501294748672L));
        statusSet.add(Long.valueOf(880835238786237440L));
        statusSet.add(Long.valueOf(880835462149703680L));
        return statusSet;
    }

    public static Set<Long> getFormalSupplier_StatusIdSet() {
        Set<Long> statusSet = new HashSet<>(4);
        statusSet.add(Long.valueOf(880835462149703680L));
        return statusSet;
    }

    /**
     * Holds the same two ids that isSupplierAptitude filters out.
     */
    public static Set<Long> getInvalidSupplier_StatusIdSet() {
        Set<Long> statusSet = new HashSet<>(4);
        statusSet.add(Long.valueOf(880834131733251072L));
        statusSet.add(Long.valueOf(880835708355347456L));
        return statusSet;
    }

    /**
     * Refreshes an entry row from the first matching invite record of the project's supplier,
     * optionally in the same package. Identity fields and source are excluded from the copy.
     */
    public static void copySupplierInfo(IFormView view, int index, boolean isByPackage) {
        DynamicObject row = view.getModel().getEntryRowEntity("entrysupplier", index);
        QFilter qfilters = new QFilter("billid", "=", Long.valueOf(view.getModel().getDataEntity().getLong("projectf7.id")));
        qfilters.and("supplier", "=", Long.valueOf(row.getLong("supplier.id")));
        if (isByPackage)
            qfilters.and("package", "=", Long.valueOf(row.getLong("package.id")));
        DynamicObject[] supplierObjs = PdsCommonUtils.loadBillObjsByQFilter("src_supplierinvite", qfilters);
        if (null != supplierObjs && supplierObjs.length > 0) {
            List<String> properties = kd.scm.common.util.DynamicObjectUtil.getDynamicAllProperties(row);
            Set<String> excludedFields = PdsCommonUtils.buildSet("id", "seq", "package", "suppliertype", "supplier", "supname", "entryparentid", "source");
            PdsCommonUtils.copyDynamicObjectValue(supplierObjs[0], row, properties, excludedFields, -1);
            // Source becomes "B" when any matching invite record is tendered or quoted, "A"
            // otherwise, and "9" when no invite record matches.
            if (Arrays.<DynamicObject>asList(supplierObjs)
                    .stream()
                    .anyMatch(e -> (e.getBoolean("istender") || e.getBoolean("isquote")))) {
                row.set("source", "B");
            } else {
                row.set("source", "A");
            }
        } else {
            row.set("source", "9");
        }
        // The row view is refreshed because the values were set on the entity directly rather than
        // through the model.
        view.updateView("entrysupplier", index);
    }
}
