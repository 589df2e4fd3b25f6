/*
 * Builds the payload for cost-model extraction from the rows selected in the entryentity grid. For
 * each selected row that has a cost model, getSelectValues fills a CostQuoteBillInfo with project,
 * purchase list, entry id, round, supplier, material and currency data. Entry ids are resolved
 * through a map built once from the bill's entries. The resulting list is stored under
 * "returnData" in the context's parameter map, and when it is non-empty its first element carries
 * the count of distinct suppliers. If the selected rows span more than one cost model, the method
 * returns before anything is stored.
 */
package kd.scm.pds.common.costdetail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.common.costmodel.CostQuoteBillInfo;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCostDetailUtils;

/**
 * 获取选中的行，返回费用模型提取
 *
 */
public class PdsCostModelGetSelectValues implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        getSelectValues(context);
    }

    public void getSelectValues(ExtPluginContext context) {
        IFormView view = context.getView();
        int[] indexs = context.getSelectIndexs();

        List<CostQuoteBillInfo> costQuoteBillInfos = new ArrayList<>(indexs.length);
        Set<Long> costmodelIdSet = new HashSet<>(2);
        // 公共参数,项目，当前项目明细界面
        // 查询明细父项
        DynamicObject projectObj = PdsCostDetailUtils.getProjectObjFromView(view);
        String projectId = projectObj.getString("id");
        // 成本对象信息
        DynamicObject billObj = PdsCostDetailUtils.getbillObjFromView(view);
        String billType = billObj.getDataEntityType().getName();
        String billId = projectObj.getString("id");
        String billNo = projectObj.getString("billno");

        // 初始化 supplier_entryid map对应关系,防止过多for循环
        Map<String, String> quoteEntryIdMap = PdsCostDetailUtils.getQuoteEntryIdMap(billObj,
                view.getModel().getEntryEntity("entryentity"));

        Set<Long> supplierIdSet = new HashSet<>(8);

        for (int index : indexs) {
            DynamicObject row = view.getModel().getEntryRowEntity("entryentity", index);
            // 取费用模型，判断不可为空
            long costModelId = row.getLong("costmodel.id");
            // Rows without a cost model are skipped and add nothing to the payload.
            if (costModelId == 0) {
                continue;
            }
            costmodelIdSet.add(costModelId);
            // As soon as a second distinct cost model appears the method returns, so this call
            // does not set "returnData".
            if (costmodelIdSet.size() > 1) {
                // 费用模型提取，只可选择同一个费用模型，不同费用模型，不可进行提取
                return;
            }
            CostQuoteBillInfo costQuoteBillInfo = new CostQuoteBillInfo();
            // Both the source bill id and the bill id are taken from the project object's id,
            // while the source bill type is the bill object's entity name.
            costQuoteBillInfo.setSrcbillid(projectId);
            // 采购清单
            costQuoteBillInfo.setSrcentryid(row.getString("purlist.id"));

            // 分录id
            String entryId = PdsCostDetailUtils.getEntryId(context, billObj, row, quoteEntryIdMap);
            costQuoteBillInfo.setEntryid(entryId);
            costQuoteBillInfo.setBillid(billId);

            costQuoteBillInfo.setSrcbilltype(billType);

            costQuoteBillInfo.setSrcbillno(billNo);

            // 轮次
            costQuoteBillInfo.setTurnscount(PdsCostDetailUtils.getTurns(context, billObj, row));
            costQuoteBillInfo.setSupplier(row.getLong("supplier.id"));
            // 用于计算供应商数量
            supplierIdSet.add(row.getLong("supplier.id"));
            costQuoteBillInfo.setSuppliername(row.getString("supplier.name"));
            costQuoteBillInfo.setOrg(billObj.getLong("org.id"));

            // 物料
            costQuoteBillInfo.setMaterialid(row.getLong("material.id"));
            costQuoteBillInfo.setMaterial(row.getString("materialnane"));

            // 币种 汇率表 本币币种 本币 汇率
            long currid = row.getLong("loccurr.id");
            long quotecurrid = row.getLong("currency.id");
            long exchtypeid = row.getLong("exratetable.id");
            BigDecimal exchrate = row.getBigDecimal("exrate");
            String quotation = row.getString("quotation");
            costQuoteBillInfo.setCurrid(currid);
            costQuoteBillInfo.setQuotecurrid(quotecurrid);
            costQuoteBillInfo.setExchtypeid(exchtypeid);
            costQuoteBillInfo.setExchrate(exchrate);
            costQuoteBillInfo.setQuotation(quotation);
            costQuoteBillInfo.setEntryquotation(quotation);
            costQuoteBillInfo.setLoccurrid(currid);
            costQuoteBillInfo.setLocexchrate(exchrate);
            costQuoteBillInfos.add(costQuoteBillInfo);
        }

        // 添加供应商数量数据
        if (costQuoteBillInfos.size() > 0) {
            Map<String, Integer> extendData = new HashMap<>(1);
            extendData.put("count", supplierIdSet.size());
            costQuoteBillInfos.get(0).setExtendData(extendData);
        }
        context.getParamMap().put("returnData", costQuoteBillInfos);
    }

}
