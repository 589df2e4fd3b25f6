/*
 * Opens the bill referenced by a hyperlink cell, in view mode on a new main tab. The list handlers
 * query the selected list row for a bill number or an id, the edit handlers read the row value
 * from the form model, and the bill-number paths resolve the target id through getTargetBillId
 * before openTargetBill. An id of 0 means no target was found and makes openTargetBill show a tip
 * instead of opening.
 */
package kd.scm.pds.common.util;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 超链接跳转工具类
 * 
 */
@SdkPublic
public class PdsHyperLinkUtils {

    /**
     * 列表页面通过表体单据编码打开对应单据
     * 
     * @param currentView 当前界面视图
     * @param args 列表超链接事件参数
     * @param billNoField 单据编码字段
     * @param targetEntity 目标单据业务实体标识
     */
    public static void listOpenFormByEntryBillNo(IFormView currentView, HyperLinkClickArgs args, String billNoField,
        String targetEntity) {
        // Only clicks on billNoField are handled; other fields return before the event is
        // cancelled.
        if (!StringUtils.equals(billNoField, args.getHyperLinkClickEvent().getFieldName())) {
            return;
        }
        // Cancelling the event suppresses the list's default link action, so only the target bill
        // opens.
        args.setCancel(true);
        // 获取表体单据编码
        Object billNoObj = getEntryBillNoObj(currentView, args, billNoField);
        // 获取目标单据id
        long billId = getTargetBillId(billNoObj, targetEntity);
        // 打开目标单据
        openTargetBill(currentView, targetEntity, billId);
    }

    /**
     * 单据编辑界面通过编码跳转目标单据
     * 
     * @param currentView 当前界面
     * @param args 编辑界面超链接参数
     * @param billNoField 单据编码字段
     * @param targetEntity 跳转目标单据实体标识
     */
    public static void editOpenFormByEntryBillNo(IFormView currentView, HyperLinkClickEvent args, String billNoField,
        String targetEntity) {
        if (!StringUtils.equals(billNoField, args.getFieldName())) {
            return;
        }
        // The bill number is read from the clicked row of the model without a query, and the event
        // is not cancelled here.
        Object entryBillNoObj = currentView.getModel().getValue(billNoField, args.getRowIndex());
        long billId = getTargetBillId(entryBillNoObj, targetEntity);
        // 打开目标单据
        openTargetBill(currentView, targetEntity, billId);
    }

    /**
     * 当前界面通过隐藏字段id、单据类型动态打开单据
     * 
     * @param currentView 当前界面
     * @param args 编辑界面超链接参数
     * @param billTypeField 单据类型字段
     * @param billNoField 单据编码字段
     * @param billIdField 单据id隐藏字段
     * @param targetEntity 跳转目标单据实体标识
     */
    public static void editOpenFormByEntryBillId(IFormView currentView, HyperLinkClickEvent args, String billTypeField,
        String billNoField, String billIdField, String targetEntity) {
        if (!StringUtils.equals(billNoField, args.getFieldName())) {
            return;
        }
        // The hidden id field supplies the target id directly, so no bill-number lookup is needed.
        long billId = PdsCommonUtils.object2Long(currentView.getModel().getValue(billIdField, args.getRowIndex()));
        // When a bill type field is given, its row value decides the entity to open, with
        // targetEntity passed along as the alternative.
        if (null != billTypeField) {
            targetEntity = PdsCommonUtils.object2String(
                currentView.getModel().getValue(billTypeField, args.getRowIndex()), targetEntity);
        }
        // 打开目标单据
        openTargetBill(currentView, targetEntity, billId);
    }

    /**
     * 获取列表当前选中行的表体单据编码
     * 
     * @param currentView 当前打开视图
     * @param args 列表超链接事件参数
     * @param billNoField 单据编码字段
     * @return 单据编码obj
     */
    private static Object getEntryBillNoObj(IFormView currentView, HyperLinkClickArgs args, String billNoField) {
        // 获取控件
        BillList list = (BillList)currentView.getControl("billlistap");
        // 获取实体标识
        String currentEntity = list.getEntityId();
        // 获取表体编码
        String entryEntity = list.getCurrentSelectedRowInfo().getEntryEntityKey();
        // 获取主实体行id
        long pkValue = PdsCommonUtils.object2Long(list.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        // 获取表体行id
        long entryPkValue = PdsCommonUtils.object2Long(list.getCurrentSelectedRowInfo().getEntryPrimaryKeyValue());
        // 查询表头过滤条件
        QFilter qfilter = new QFilter("id", "=", pkValue);
        // 查询表体过滤条件
        qfilter.and(entryEntity + '.' + "id", "=", Long.valueOf(entryPkValue));
        // Filters by both header id and entry row id so the bill number comes from the exact
        // clicked entry row.
        DynamicObject entryObj = QueryServiceHelper.queryOne(currentEntity, entryEntity + ',' + entryEntity + '.'
            + billNoField, qfilter.toArray());
        // No matching row yields null, which getTargetBillId turns into 0.
        if (null == entryObj) {
            return null;
        }
        // 获取字段对象
        return entryObj.get(entryEntity + '.' + billNoField);
    }

    /**
     * 获取目标单据id
     * 
     * @param billno 目标单据编码
     * @param targetEntity 目标单据实体标识
     * @return 主键id
     */
    private static long getTargetBillId(Object billno, String targetEntity) {
        // 0 signals no target; openTargetBill shows a tip for it.
        if (null == billno) {
            return 0;
        }
        // 查询目标单据过滤条件
        QFilter targetfilter = new QFilter("billno", "=", billno);
        // 取目标单据id
        DynamicObject targetObj = QueryServiceHelper.queryOne(targetEntity, "id", targetfilter.toArray());
        // A bill number with no matching bill in targetEntity also gives 0.
        if (null == targetObj) {
            return 0;
        }
        return targetObj.getLong("id");
    }

    /**
     * 打开表单
     *
     * @param currentView 当前界面
     * @param targetEntity 目标单据实体标识
     * @param billId 目标单据ID
     */
    public static void openTargetBill(IFormView currentView, String targetEntity, long billId) {
        // 目标实体或者id为空，界面提示
        if (billId == 0 || null == targetEntity) {
            // Both an unresolved id and a missing entity end here with a tip rather than opening a
            // page.
            currentView.showTipNotification(ResManager.loadKDString("目标单据不存在，或已被删除，无法打开。",
                "PdsHyperLinkUtils_0", "scm-pds-common", new Object[0]));
            return;
        }
        // 打开单据分录所指单据
        OpenFormUtils.openBillPage(currentView, targetEntity, Long.valueOf(billId), BillOperationStatus.VIEW,
            ShowType.MainNewTabPage, null, null);
    }

    /**
     * 打开表单，用于处理list界面，列表按单据的id跳转到上游对应的单据
     *
     * @param currentView 当前打开视图
     * @param args 列表超链接事件参数
     * @param billNoField 单据编码字段
     * @param billIdField 上游单据id隐藏字段
     * @param targetEntity 上游单据实体标识
     */
    public static void listOpenFormByBillId(IFormView currentView, HyperLinkClickArgs args, String billNoField,
        String billIdField, String targetEntity) {

        if (!StringUtils.equals(billNoField, args.getHyperLinkClickEvent().getFieldName())) {
            return;
        }
        args.setCancel(true);
        long billId = getTargetBillId(currentView, args, billIdField);
        // Unlike the bill-number path, a zero id here opens nothing and shows no tip.
        if (billId > 0L) {
            // 打开目标单据
            openTargetBill(currentView, targetEntity, billId);
        }
    }

    /**
     * 获取上游单据id
     *
     * @param currentView 当前打开视图
     * @param args 列表超链接事件参数
     * @param billIdField 上游单据id隐藏字段
     * @return 主键id
     */
    private static long getTargetBillId(IFormView currentView, HyperLinkClickArgs args, String billIdField) {
        // 获取控件
        BillList list = (BillList)currentView.getControl("billlistap");
        // 获取实体标识
        String currentEntity = list.getEntityId();
        // 获取主实体行id
        long pkValue = PdsCommonUtils.object2Long(list.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        // 查询表头过滤条件
        QFilter qfilter = new QFilter("id", "=", pkValue);

        // Reads the id of the bill referenced through billIdField on the selected header row.
        DynamicObject billObj =
            QueryServiceHelper.queryOne(currentEntity, billIdField + '.' + "id", qfilter.toArray());
        // No header row yields 0.
        if (null == billObj) {
            return 0;
        }
        // 获取字段对象
        return billObj.getLong(billIdField + '.' + "id");
    }

}
