/*
 * Fills a bid-opening control context before other handlers use it. process first resolves the
 * project id, taking it from the project object when the id is 0. It then loads the project and
 * its base info when they are missing and sets the open-by-supplier flag. Next,
 * initPackageAndSupplier records the project's packages and suppliers per package, and
 * initExistDetails records the package/supplier keys of encryption, supplier-encryption and
 * bid-open details that already exist. Both init methods are protected, can be overridden, and
 * depend only on the project id.
 */
package kd.scm.pds.common.opencontrol;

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
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 开标业务控制上下文的默认初始化：项目基本信息、按供应商开标标志、项目标段及各标段供应商、
 * 以及已生成的加密、供应商加密、开标明细（不重复生成）。
 */
public class PdsOpenContextInit implements IPdsOpenControlHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsOpenControlContext context) {
        long projectId = context.getProjectId();
        // An id of 0 means unset. The id is then read from the project object and written back, so
        // later steps and handlers see it.
        if (projectId == 0 && null != context.getProjectObj()) {
            projectId = SrmCommonUtil.getPkValue(context.getProjectObj());
            context.setProjectId(projectId);
        }
        // Without a project id nothing is loaded, and the context keeps whatever it already held.
        if (projectId == 0) {
            return;
        }
        if (null == context.getProjectObj()) {
            context.setProjectObj(BusinessDataServiceHelper.loadSingle(projectId, "src_project"));
        }
        // Base info shares the project's id and is loaded only when such a src_project_base record
        // exists; otherwise it stays null.
        if (null == context.getBaseInfoObj() && QueryServiceHelper.exists("src_project_base", projectId)) {
            context.setBaseInfoObj(BusinessDataServiceHelper.loadSingle(projectId, "src_project_base"));
        }
        context.setOpenBySupplier(PdsCommonUtils.isOpenBySupplier(context.getProjectObj()));
        initPackageAndSupplier(context, projectId);
        initExistDetails(context, projectId);
    }

    /**
     * 项目采购清单中的标段，以及按标段分组的供应商清单行
     */
    protected void initPackageAndSupplier(PdsOpenControlContext context, long projectId) {
        QFilter qfilter = new QFilter("project", "=", projectId);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "package.id,supplier.id",
                qfilter.toArray());
        Set<Long> packageSet = new HashSet<>(8);
        // Rows are appended to the context's own map, so lists already present for a package are
        // extended, not replaced.
        Map<Long, List<DynamicObject>> supplierMap = context.getSupplierMap();
        for (DynamicObject row : rows) {
            long packageId = row.getLong("package.id");
            // Every package id is recorded, including packages whose rows have no supplier. A row
            // without a package adds 0 to the set. Rows with supplier id 0 never enter the
            // supplier map.
            packageSet.add(packageId);
            if (row.getLong("supplier.id") > 0) {
                supplierMap.computeIfAbsent(packageId, key -> new ArrayList<>(4)).add(row);
            }
        }
        context.setPackageSet(packageSet);
    }

    /**
     * 已存在的明细，键为 "标段id_供应商id"
     */
    protected void initExistDetails(PdsOpenControlContext context, long projectId) {
        // Each existing-key set on the context is added to, not replaced.
        context.getExistEncryptKeys().addAll(getExistKeys("pds_encryptdetail", projectId, context));
        context.getExistSupEncryptKeys().addAll(getExistKeys("pds_supencryptdetail", projectId, context));
        context.getExistOpenKeys().addAll(getExistKeys("pds_bidopendetail", projectId, context));
    }

    private Set<String> getExistKeys(String entityName, long projectId, PdsOpenControlContext context) {
        Set<String> keys = new HashSet<>(8);
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "package.id,supplier.id",
                new QFilter[] { new QFilter("project", "=", projectId) });
        for (DynamicObject row : rows) {
            long supplierId = row.getLong("supplier.id");
            // The key is "packageId_supplierId"; e.g. package 101 with supplier 202 gives
            // "101_202", and a row without a supplier gives "101_0". Supplier ids above 0 from all
            // three detail entities collect in the one shared existSupplierIds set.
            keys.add(row.getLong("package.id") + "_" + supplierId);
            if (supplierId > 0) {
                context.getExistSupplierIds().add(supplierId);
            }
        }
        return keys;
    }
}
