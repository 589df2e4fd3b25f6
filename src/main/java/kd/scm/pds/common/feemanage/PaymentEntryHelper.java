/*
 * Creates, fills, links and deletes a project's payment records. createPaymentEntry builds one
 * unpaid record per supplier, or per supplier and package, from the project's purchase list.
 * createPaymentEntryInit finds or creates a single record from extension parameters and leaves it
 * on the context. afterCreatePaymentEntry links records to a fee surplus bill. The fee way and
 * currency come from FeeManageUtils.getFeeManageConfig, and optional fields go through
 * FeeManageConfig.setValue, so entities without those fields still save.
 */
package kd.scm.pds.common.feemanage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.PayStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Description: 支付管理记录（src_payment）的生成与删除。
 * 按项目收费时每个供应商一条，按标段收费时每个供应商每个标段一条；多余金类型默认 "1"。
 */
public class PaymentEntryHelper implements IPaymentEntryHelper {

    private static final long serialVersionUID = 1L;

    private static final String PAYMENT = "src_payment";

    /**
     * 按项目采购清单中的供应商生成支付记录，已有的记录不重复生成
     */
    @Override
    public void createPaymentEntry(FeeManageContext context) {
        long projectId = context.getProjectId();
        Map<String, Object> configMap = FeeManageUtils.getFeeManageConfig(context);
        // Both a project id and a fee configuration are required; without either, nothing is
        // created.
        if (projectId == 0 || null == configMap) {
            return;
        }
        // A missing fee way is read as by project.
        String feeway = PdsCommonUtils.object2String(configMap.get("feeway"), FeeManageConfig.FEEWAY_PROJECT);
        boolean isByPackage = FeeManageConfig.FEEWAY_PACKAGE.equals(feeway);
        Set<String> existKeys = new HashSet<>(16);
        // Collects the keys of records already saved for the project. When charging by project,
        // the package part is forced to 0, so any existing record of a supplier blocks a new one.
        for (DynamicObject row : QueryServiceHelper.query(PAYMENT, "package,supplier",
                new QFilter[] { new QFilter("project", "=", projectId) })) {
            existKeys.add(getKey(isByPackage ? row.getLong("package") : 0, row.getLong("supplier")));
        }
        // Only purchase list rows that have a supplier are read.
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "package.id,supplier.id",
                new QFilter[] { new QFilter("project", "=", projectId), new QFilter("supplier", ">", 0L) });
        List<DynamicObject> paymentObjs = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long packageId = isByPackage ? row.getLong("package.id") : 0;
            long supplierId = row.getLong("supplier.id");
            // add returns false for a key already present, which skips both saved records and
            // repeats within the list. For example, by project, rows (package 5, supplier 9) and
            // (package 6, supplier 9) both give key 0_9 and produce one record; by package they
            // give 5_9 and 6_9 and produce two.
            if (supplierId == 0 || !existKeys.add(getKey(packageId, supplierId))) {
                continue;
            }
            DynamicObject paymentObj = BusinessDataServiceHelper.newDynamicObject(PAYMENT);
            paymentObj.set("project", projectId);
            // A zero package is stored as null, so by-project records carry no package.
            FeeManageConfig.setValue(paymentObj, "package", packageId == 0 ? null : packageId);
            paymentObj.set("supplier", supplierId);
            FeeManageConfig.setValue(paymentObj, "suppliertype", "bd_supplier");
            FeeManageConfig.setValue(paymentObj, "surplustype", "1");
            FeeManageConfig.setValue(paymentObj, "feeway", feeway);
            FeeManageConfig.setValue(paymentObj, "currency", configMap.get("currency"));
            paymentObj.set("paystatus", PayStatusEnums.NOPAY.getValue());
            paymentObjs.add(paymentObj);
        }
        // New records are saved in one batch, and only when there is at least one.
        if (!paymentObjs.isEmpty()) {
            SaveServiceHelper.save(paymentObjs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按扩展参数（projectid、packageid、supplierid、surplustype 或 entryid）找到支付记录，没有时新建，写入参数中的字段值
     */
    @Override
    public void createPaymentEntryInit(FeeManageContext context) {
        Map<String, Object> dataMap = context.getDataMap();
        long entryId = PdsCommonUtils.object2Long(dataMap.get("entryid"));
        DynamicObject paymentObj = null;
        // Without an explicit entryid, the record is looked up by project, supplier and surplus
        // type (default "1"). The package narrows the lookup only when it is given.
        if (entryId == 0) {
            QFilter qfilter = new QFilter("project", "=", PdsCommonUtils.object2Long(dataMap.get("projectid")));
            qfilter.and("supplier", "=", PdsCommonUtils.object2Long(dataMap.get("supplierid")));
            qfilter.and("surplustype", "=", PdsCommonUtils.object2String(dataMap.get("surplustype"), "1"));
            long packageId = PdsCommonUtils.object2Long(dataMap.get("packageid"));
            if (packageId > 0) {
                qfilter.and("package", "=", packageId);
            }
            DynamicObject row = QueryServiceHelper.queryOne(PAYMENT, "id", qfilter.toArray());
            entryId = null == row ? 0 : row.getLong("id");
        }
        // When the entryid is zero or has no row, a new unpaid record with surplus type "1" is
        // created instead.
        if (entryId > 0 && QueryServiceHelper.exists(PAYMENT, entryId)) {
            paymentObj = BusinessDataServiceHelper.loadSingle(entryId, PAYMENT);
        } else {
            paymentObj = BusinessDataServiceHelper.newDynamicObject(PAYMENT);
            paymentObj.set("paystatus", PayStatusEnums.NOPAY.getValue());
            FeeManageConfig.setValue(paymentObj, "surplustype", "1");
        }
        // Every non-null parameter whose key names a field is copied. The id key is skipped, so a
        // loaded record's pk is never overwritten.
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            if (!"id".equals(entry.getKey()) && null != entry.getValue()) {
                FeeManageConfig.setValue(paymentObj, entry.getKey(), entry.getValue());
            }
        }
        // The *id keys apply only when positive; otherwise the record keeps its current value.
        FeeManageConfig.setValue(paymentObj, "project", nonZero(dataMap.get("projectid"), paymentObj, "project"));
        FeeManageConfig.setValue(paymentObj, "package", nonZero(dataMap.get("packageid"), paymentObj, "package"));
        FeeManageConfig.setValue(paymentObj, "supplier", nonZero(dataMap.get("supplierid"), paymentObj, "supplier"));
        SaveServiceHelper.save(new DynamicObject[] { paymentObj });
        // afterCreatePaymentEntry uses a payment record found on the context in preference to
        // loading all of the project's records.
        context.setPaymentObj(paymentObj);
        context.setProjectId(PdsCommonUtils.object2Long(FeeManageConfig.getId(paymentObj.get("project"))));
    }

    /**
     * 删除项目的支付记录
     */
    @Override
    public void deletePaymentEntry(FeeManageContext context) {
        // A zero project id returns early, which keeps the filter from matching records that have
        // no project.
        if (context.getProjectId() == 0) {
            return;
        }
        // Deletes every payment record of the project, whatever its pay status.
        DeleteServiceHelper.delete(PAYMENT, new QFilter[] { new QFilter("project", "=", context.getProjectId()) });
    }

    /**
     * 关联费用利用单：没有费用利用单的支付记录取同一供应商、币别有剩余金额的费用利用单，并记下使用前的剩余金额
     */
    @Override
    public void afterCreatePaymentEntry(FeeManageContext context) {
        List<DynamicObject> paymentObjs = new ArrayList<>(8);
        // A record on the context is handled alone; otherwise all of the project's records are
        // loaded with just the fields used here.
        if (null != context.getPaymentObj()) {
            paymentObjs.add(context.getPaymentObj());
        } else if (context.getProjectId() > 0) {
            for (DynamicObject paymentObj : BusinessDataServiceHelper.load(PAYMENT,
                    "id,supplier,currency,surplustype,surplusid,presurplusamount",
                    new QFilter[] { new QFilter("project", "=", context.getProjectId()) })) {
                paymentObjs.add(paymentObj);
            }
        }
        List<DynamicObject> changed = new ArrayList<>(paymentObjs.size());
        for (DynamicObject paymentObj : paymentObjs) {
            // Entities without a surplusid field and records already linked are skipped, so
            // running this again never relinks a record.
            if (!FeeManageConfig.hasProperty(paymentObj, "surplusid")
                    || PdsCommonUtils.object2Long(FeeManageConfig.getId(paymentObj.get("surplusid"))) > 0) {
                continue;
            }
            QFilter qfilter = new QFilter("supplier", "=", PdsCommonUtils.object2Long(FeeManageConfig.getId(paymentObj.get("supplier"))));
            Object currencyId = FeeManageConfig.getId(FeeManageConfig.getValue(paymentObj, "currency"));
            // The supplier must always match, the currency narrows the match only when set, and
            // only bills with a positive surplus qualify.
            if (PdsCommonUtils.object2Long(currencyId) > 0) {
                qfilter.and("currency", "=", PdsCommonUtils.object2Long(currencyId));
            }
            qfilter.and("surplusamount", ">", BigDecimal.ZERO);
            // One matching bill is taken; a record with no match is left unlinked.
            DynamicObject surplusRow = QueryServiceHelper.queryOne("src_feesurplus", "id,surplusamount", qfilter.toArray());
            if (null == surplusRow) {
                continue;
            }
            paymentObj.set("surplusid", surplusRow.getLong("id"));
            // presurplusamount keeps the bill's surplus as it was at link time.
            FeeManageConfig.setValue(paymentObj, "presurplusamount", surplusRow.getBigDecimal("surplusamount"));
            changed.add(paymentObj);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private Object nonZero(Object value, DynamicObject paymentObj, String field) {
        // A positive value from the parameters wins; zero or null keeps the field's current
        // content.
        return PdsCommonUtils.object2Long(value) > 0 ? value : FeeManageConfig.getValue(paymentObj, field);
    }

    private String getKey(long packageId, long supplierId) {
        // For example, package 0 and supplier 9 give "0_9".
        return packageId + "_" + supplierId;
    }
}
