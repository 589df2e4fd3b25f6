/*
 * Fills a supplier notification bill's supplier entry and letters entry from its source bill,
 * unless the bill is already submitted or audited. initSupplier first records the supplier ids
 * already on the bill, then loads the source bill's suppliers grouped by letter type. It deletes
 * rows whose supplier is not among the source suppliers, retypes the rows that remain, and then
 * appends paired supplier and letter rows for suppliers not yet present. Three context sets carry
 * state between these steps: ids on the bill, all source ids, and ids already retyped. Loading
 * must come before deletion because it fills the source set that deletion compares against.
 */
package kd.scm.pds.common.message.initpage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.message.IPdsMessageInitPage;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageUtils;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 通知供应商实体数据
 */
public class PdsMessageInitSupplier implements IPdsMessageInitPage {


    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {
        // 设置供应商数据分录
        initSupplier(context);
    }


    //初始化供应商数据分录
    private void initSupplier(PdsMessageContext context) {
        DynamicObject notifyObj = context.getBillObj();
        String billStatus = notifyObj.getString("billstatus");
        // For a src_notifycomp bill, the status comes from the parent view's data entity, so the
        // component follows the status of the bill that hosts it. With no view or no parent view,
        // the bill's own status stays.
        if ("src_notifycomp".equals(context.getBillObj().getDataEntityType().getName())) {
            IFormView pview = null != context.getView() ? context.getView().getParentView() : null;
            if (null != pview) {
                billStatus = pview.getModel().getDataEntity().getString("billstatus");
            }
        }
        //已提交或已审核状态的单据不能再增加供应商数据
        if (BillStatusEnum.SUBMIT.getVal().equals(billStatus) || BillStatusEnum.AUDIT.getVal().equals(billStatus)) {
            // Returning here leaves both entries, the context sets and the page cache untouched.
            return;
        }

        DynamicObjectCollection rows = notifyObj.getDynamicObjectCollection("supplierentry");
        Set<Object> supplierIdsSet = new HashSet<>(rows.size());
        for(DynamicObject row : rows){
            Long supId = row.getLong("supplier.id");
            // An id of 0 marks a row without a supplier. The whole init stops there, showing a tip
            // when a view exists, before any context set is replaced.
            if(supId == 0){
                if(null != context.getView()){
                    context.getView().showTipNotification(ResManager.loadKDString("供应商信息分录供应商数据为空，请检查数据是否正常。", "PdsMessageInitSupplier_1", "scm-pds-common", new Object[0]));
                }
                return;
            }
            supplierIdsSet.add(supId);
        }

        //已经传递进来的供应商
        context.setSupplierIdsSet(supplierIdsSet);
        //查询来源单据供应商数据，按函件类型分组
        Map<String, List<DynamicObject>> letterTypeSupMap = getSupGroupDataMap(context);

        // 删除不能再发送信函的供应商数据
        delCantSendSupEntry(context);
        if(null != context.getView()){
            IPageCache cache = context.getView().getPageCache();
            // The flag is reset for this run; updateSendSupEntry raises it to "1" only when some
            // row's letter type actually changes.
            cache.put("isupdate", "0");
        }
        // 修改主单原供应商信函类型
        for(Map.Entry<String, List<DynamicObject>> letterTypeSupEntry : letterTypeSupMap.entrySet()){
            updateSendSupEntry(context, letterTypeSupEntry.getValue(), letterTypeSupEntry.getKey());
        }
        // 添加供应商数据
        for(Map.Entry<String, List<DynamicObject>> letterTypeSupEntry : letterTypeSupMap.entrySet()){
            // When the decision/contract branch has a fail group, that group comes last in the
            // ordered map, so its new rows get the highest sequence numbers.
            setSupplierData(context, letterTypeSupEntry.getValue(), letterTypeSupEntry.getKey());
        }
        PdsMessageUtils.updateView(context, "supplierentry");
    }


    //获取供应商实体数据:<函件类型,供应商数据>
    protected Map<String, List<DynamicObject>> getSupGroupDataMap(PdsMessageContext context) {
        DynamicObject notifyObj = context.getBillObj();
        String srcBillId = notifyObj.getString("srcbillid");
        Map<String, List<DynamicObject>> letterTypeSupMap = new HashMap<>();
        // With no source id, no groups are returned and the all-supplier set is not refreshed
        // here, so deletion uses whatever set the context already holds.
        if(null == srcBillId){
            return letterTypeSupMap;
        }
        //来源单据类型
        String billType = PdsMessageUtils.getSrcBillType(context);

        letterTypeSupMap = getSupDataBySrcBill(context, srcBillId, billType);
        return letterTypeSupMap;
    }

    //根据来源单据获取供应商数据
    protected Map<String, List<DynamicObject>> getSupDataBySrcBill(PdsMessageContext context, String srcBillId, String billType) {
        Map<String, List<DynamicObject>> letterTypeSupMap = new HashMap<>();
        // For decision or contract sources, this loads the project's src_purlistf7 rows with
        // entrystatus "C" and a non-blank result, sorted by result.
        if ("src_decision".equals(billType) || "src_contract".equals(billType)) {
            /**
             * 来源单据为决策单|合同
             */
            QFilter filter = new QFilter("project", "=", Long.parseLong(srcBillId));
            filter.and("entrystatus", "=", "C");
            filter.and("result", "!=", " ");

            String selectFiled = "result,suppliertype,supplier";
            DynamicObject[] supplierEntryColl = BusinessDataServiceHelper.load("src_purlistf7",
                    selectFiled, new QFilter[]{filter}, "result");

            for(DynamicObject obj : supplierEntryColl) {
                String result = obj.getString("result");
                // Results UNKNOW, NOTRECOMMEND and the code value "7" are rewritten to FAIL in
                // memory before grouping, so those suppliers join the fail group.
                if(result.equals(PdsLettersTypeEnum.UNKNOW.getVal()) ||
                        result.equals(PdsLettersTypeEnum.NOTRECOMMEND.getVal()) ||
                        result.equals("7")){
                    //未明确、不推荐等结果默认为不中标
                    obj.set("result", PdsLettersTypeEnum.FAIL.getVal());
                }
            }

            // The letter type comes from the context; when it is blank, the first supplier row's
            // supletterstype is used instead.
            String letterType = PdsMessageUtils.getLettetType(context);
            if(StringUtils.isBlank(letterType)){
                DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("supplierentry");
                if(null !=rows && rows.size() > 0 ){
                    letterType = rows.get(0).getString("supletterstype");
                }
            }
            // For PREWIN, only WIN rows count, both for the all-supplier set and for the single
            // PREWIN group. For example, A=WIN, B=WIN, C=FAIL gives {PREWIN:[A,B]} and all-set
            // {A,B}, so an existing row for C is deleted. Taking the groupingBy keySet yields
            // distinct ids.
            if(PdsLettersTypeEnum.PREWIN.getVal().equals(letterType)){
                context.setAllSupplierIdsSet(Arrays.asList(supplierEntryColl).stream().filter(row -> PdsLettersTypeEnum.WIN.getVal().equals(row.getString("result")))
                        .collect(Collectors.groupingBy(col -> col.get("supplier.id"))).keySet());
                letterTypeSupMap = Arrays.asList(supplierEntryColl).stream().filter(row -> PdsLettersTypeEnum.WIN.getVal().equals(row.getString("result"))).collect(Collectors.groupingBy(row -> PdsLettersTypeEnum.PREWIN.getVal()));
            }
            else{
                // Otherwise the rows are grouped by result. For example, A=WIN, B=FAIL, C=UNKNOW
                // (now FAIL) gives {WIN:[A], FAIL:[B,C]}.
                context.setAllSupplierIdsSet(Arrays.asList(supplierEntryColl).stream().collect(Collectors.groupingBy(col -> col.get("supplier.id"))).keySet());
                letterTypeSupMap = Arrays.asList(supplierEntryColl).stream().collect(Collectors.groupingBy(row -> row.getString("result")));
            }
            //供应商实体信息，按结果进行分组
            Map<String, List<DynamicObject>> newLetterTypeSupMap = new LinkedHashMap<>();
            newLetterTypeSupMap.putAll(letterTypeSupMap);
            //未中标函件放到最后
            if (null != letterTypeSupMap.get(PdsLettersTypeEnum.FAIL.getVal())) {
                newLetterTypeSupMap.remove(PdsLettersTypeEnum.FAIL.getVal());
                newLetterTypeSupMap.put(PdsLettersTypeEnum.FAIL.getVal(), letterTypeSupMap.get(PdsLettersTypeEnum.FAIL.getVal()));
                return newLetterTypeSupMap;
            }
        } else if ("src_project".equals(billType)) {
            /**
             * 来源单据为项目
             */
            // 获取所有供应商，过滤出已邀请未废弃供应商
            String selectFiled = "entrysupplier.suppliertype,entrysupplier.supplier,isinvite,isdiscard," +
                    "entrysupplier.isaptitude,entrysupplier.ispuragent";
            // For project sources, this loads the single supplier-invitation component linked to
            // the source bill.
            QFilter filter = TemplateUtil.getComponentQfilter(srcBillId, "src_supplier_invite");
            DynamicObject supplierCompData = BusinessDataServiceHelper.loadSingle("src_supplier_invite", selectFiled, new QFilter[]{filter});
            if (supplierCompData == null) {
                return letterTypeSupMap;
            }

            DynamicObjectCollection allSuppliers = supplierCompData.getDynamicObjectCollection("entrysupplier");
            if (allSuppliers.size() == 0) {
                if(null != context.getView()){
                    context.getView().showTipNotification(ResManager.loadKDString("无回标详情供应商，无法通知供应商。", "PdsMessageInitSupplier_0", "scm-pds-common", new Object[0]));
                }
                return letterTypeSupMap;
            }

            // 已邀请的供应商
            List<DynamicObject> filterSuppliers = allSuppliers.stream().filter(e -> e.getBoolean("isinvite") && !e.getBoolean("isdiscard") && !"2".equals(e.getString("isaptitude"))).collect(Collectors.toList());
            context.setAllSupplierIdsSet(filterSuppliers.stream().collect(Collectors.groupingBy(e -> e.getDynamicObject("supplier").getPkValue())).keySet());
            letterTypeSupMap = filterSuppliers.stream().collect(Collectors.groupingBy(e -> PdsLettersTypeEnum.INVITE.getVal()));
        }
        else if ("src_bidpublish".equals(billType)) {
            /**
             * 来源单据为定标发布
             */
            String selectFiled = "suppliertype,supplier,isinvite,isaptitude,ispuragent";
            // This matches src_bidopensupplier rows whose entryparentid equals the source id or
            // whose billid equals it parsed as a long.
            QFilter filter = new QFilter("entryparentid", "=", srcBillId);
            filter.or("billid", "=", Long.parseLong(srcBillId));
            DynamicObject[] allSuppliers = BusinessDataServiceHelper.load("src_bidopensupplier",
                    selectFiled, new QFilter[]{filter});

            if (allSuppliers == null || allSuppliers.length == 0) {
                if(null != context.getView()){
                    context.getView().showTipNotification(ResManager.loadKDString("无回标详情供应商，无法通知供应商。", "PdsMessageInitSupplier_0", "scm-pds-common", new Object[0]));
                }
                return letterTypeSupMap;
            }

            // 过滤掉资质为"2"的供应商
            List<DynamicObject> filterSuppliers = Arrays.asList(allSuppliers).stream().filter(e -> !"2".equals(e.getString("isaptitude"))).collect(Collectors.toList());
            context.setAllSupplierIdsSet(filterSuppliers.stream().collect(Collectors.groupingBy(e -> e.getDynamicObject("supplier").getPkValue())).keySet());
            letterTypeSupMap = filterSuppliers.stream().collect(Collectors.groupingBy(e -> PdsLettersTypeEnum.INVITE.getVal()));
        }
        // For any other source bill type, the map is empty and the all-supplier set is left as the
        // context holds it.
        return letterTypeSupMap;
    }

    //更新已有供应商分录的函件类型
    private void updateSendSupEntry(PdsMessageContext context, List<DynamicObject> supDataList, String lettersType) {
        DynamicObject notifyObj = context.getBillObj();
        DynamicObjectCollection entrycols = notifyObj.getDynamicObjectCollection("supplierentry");
        // An empty supplier entry returns before the update set is touched.
        if ( entrycols == null || entrycols.size() == 0) {
            return;
        }
        DynamicObjectCollection lettercols = notifyObj.getDynamicObjectCollection("lettersentry");

        boolean isUpdate = false;
        for (DynamicObject supplierEntry : supDataList) {
            supplierEntry.get("suppliertype");
            Object entrySupplier = supplierEntry.get("supplier");
            Object entrySupplierId = null;
            if(entrySupplier instanceof DynamicObject) {
                entrySupplierId = ((DynamicObject)entrySupplier).get("id");
            } else {
                entrySupplierId = entrySupplier;
            }
            //已重复的供应商不处理
            if(!context.getUpdateSupplierIdsSet().add(entrySupplierId)){
                continue;
            }

            //供应商信息
            for (DynamicObject entry : entrycols) {
                Object docsupplier = entry.get("supplier.id");
                Object doclettersType = entry.get("supletterstype");
                // Rows that already carry this type are skipped without raising the flag. The
                // break stops at the first row actually changed.
                if (docsupplier.equals(entrySupplierId) && !lettersType.equals(doclettersType)) {
                    entry.set("supletterstype", lettersType);
                    isUpdate = true;
                    break;
                }
            }
            //信函信息
            for (DynamicObject letterEntry : lettercols) {
                Object lettersupplier = letterEntry.get("letterssupplier.id");
                Object letterEntryType = letterEntry.get("letterstype");
                if(lettersupplier.equals(entrySupplierId) && !lettersType.equals(letterEntryType)) {
                    letterEntry.set("letterstype", lettersType);
                    isUpdate = true;
                    break;
                }
            }
        }

        // The flag is only ever raised here, never lowered, so one change in any group leaves it
        // at "1".
        if(null != context.getView() && isUpdate){
            IPageCache cache = context.getView().getPageCache();
            cache.put("isupdate", "1");
        }
    }

    //设置发送函件供应商分录信息
    private void setSupplierData(PdsMessageContext context, List<DynamicObject> supDataList, String lettersType) {
        DynamicObject notifyObj = context.getBillObj();
        DynamicObjectCollection supEntrys = notifyObj.getDynamicObjectCollection("supplierentry");
        DynamicObjectCollection letterEntrys = notifyObj.getDynamicObjectCollection("lettersentry");
        long orgId = notifyObj.getLong("project.org.id");

        //来源数据是否有采购代理字段
        boolean hasPurAgent = null != supDataList.get(0).getDataEntityType().getProperties().get("ispuragent");

        //供应商序号
        int seq = supEntrys.size()+1;
        //供应商信息复制到分录中
        for (DynamicObject supplierEntry : supDataList) {
            Object supplierType = supplierEntry.get("suppliertype");
            Object supplierObj = supplierEntry.get("supplier");
            Object supplierId = null;
            if(supplierObj instanceof DynamicObject) {
                supplierId = ((DynamicObject)supplierObj).get("id");
            } else {
                supplierId = supplierObj;
            }

            // add returns false for suppliers already on the bill or added by an earlier group, so
            // each supplier gets at most one pair of rows.
            if(null != supplierObj && context.getSupplierIdsSet().add(supplierId)){
                //供应商信息
                DynamicObject supEntry = supEntrys.addNew();
                supEntry.set("suppliertype", supplierType);
                supEntry.set("supplier", supplierObj);
                supEntry.set("supletterstype", lettersType);
                supEntry.set("entryproject", notifyObj.get("project"));
                supEntry.set("purpublisher_id", RequestContext.get().getCurrUserId());
                supEntry.set("org_id", orgId);
                // Purchasing-agent suppliers get issend "0"; other rows keep the field's default.
                if(hasPurAgent && supplierEntry.getBoolean("ispuragent")){
                    supEntry.set("issend",  "0");
                }

                supEntry.set("cfmstatus", "A");
                supEntry.set("seq",  seq);

                //信函信息
                DynamicObject letterEntry = letterEntrys.addNew();
                letterEntry.set("letterssuppliertype", supplierType);
                letterEntry.set("letterssupplier", supplierObj);
                letterEntry.set("letterstype", lettersType);
                letterEntry.set("seq",  seq);

                seq ++;
            }
        }

        //设置供应商基本信息
        setSupplierContractEntry(context);
    }

    //设置供应商基本信息
    private void setSupplierContractEntry(PdsMessageContext context) {
        DynamicObject notifyObj = context.getBillObj();
        DynamicObjectCollection supplierRows = notifyObj.getDynamicObjectCollection("supplierentry");
        for (DynamicObject supplierRow : supplierRows) {
            String suppliertype = supplierRow.getString("suppliertype");
            long supplierId = PdsCommonUtils.getBaseDataId(supplierRow, "supplier");
            Object linkMan = supplierRow.get("linkman");
            if (null == linkMan || linkMan.toString().trim().length() == 0) {
                setSupplierContractInfo(context, suppliertype, supplierId, supplierRow);
            }
        }
    }

    //设置联系人等数据
    private void setSupplierContractInfo(PdsMessageContext context, String suppliertype, long supplierId,
                                         DynamicObject supplierRow) {
        HashMap<String, String> supMap = new HashMap<>(8);
        // Only these two supplier types have a lookup. Any other type keeps the empty map, and its
        // row stays unchanged.
        switch (suppliertype) {
            case "src_supplier":
                supMap = PdsLinkManFacade.getRegSupplierLinkMan(supplierId);
                break;
            case "bd_supplier":
                supMap = PdsLinkManFacade.getSupplierLinkMan(supplierId);
                break;
        }
        // Contact fields and the supplier user are set only when the lookup returned data.
        if (supMap.size() != 0) {
            supplierRow.set("linkman", supMap.get("linkman"));
            supplierRow.set("duty", supMap.get("duty"));
            supplierRow.set("phone", supMap.get("phone"));
            supplierRow.set("email", supMap.get("email"));
            supplierRow.set("address", supMap.get("address"));
            // 设置供应商用户
            SupplierUtil.setSupplierUser2Entry(supplierRow, PdsMessageUtils.getSrcBillId(context), supplierId);
        }
    }
    //删除供应商实体
    private void delCantSendSupEntry(PdsMessageContext context) {
        // The copy keeps the context set intact. Removable ids are the bill's ids minus the source
        // ids: bill {A,B,C} and source {A,B} remove C. If the source set is null or empty, nothing
        // is subtracted, so every supplier on the bill is removed.
        Set<Object> cantSendSupIdSet = new HashSet<>(context.getSupplierIdsSet());
        Set<Object> allSupIdsSet = context.getAllSupplierIdsSet();
        if (null != allSupIdsSet && allSupIdsSet.size() > 0) {
            cantSendSupIdSet.removeAll(context.getAllSupplierIdsSet());
        }
        if(cantSendSupIdSet.size() == 0){
            return;
        }
        //供应商
        delEntry(context, cantSendSupIdSet, "supplierentry", "supplier");
        //信函
        delEntry(context,cantSendSupIdSet,"lettersentry","letterssupplier");
    }

    /**
     * Rows are removed through the iterator while scanning. Only rows whose supplier field is a
     * DynamicObject are compared, by primary key, and other rows are kept.
     */
    private void delEntry(PdsMessageContext context, Set<Object> cantSendSupIdSet, String entryKey, String supPro) {
        DynamicObject notifyObj = context.getBillObj();
        DynamicObjectCollection rows = notifyObj.getDynamicObjectCollection(entryKey);
        Iterator<DynamicObject> iterator = rows.iterator();
        while(iterator.hasNext()) {
            Object supObj = iterator.next().get(supPro);
            if(null != supObj && supObj instanceof DynamicObject) {
                Object supId = ((DynamicObject)supObj).getPkValue();
                if(cantSendSupIdSet.contains(supId)){
                    iterator.remove();
                }
            }
        }
    }
}
