/*
 * Static helpers that look up and delete pds_noticesupplier records belonging to a project, with
 * one extra check against sou_notice. Each method builds its own QFilter and makes a single
 * exists, delete or load call, so they share no state and can be called in any order.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 通知供应商公共类
 *
 */
public class PdsNoticeSupUtil {

    /**
     * 判断项目是否已生成通知供应商记录
     */
    public static boolean isNoticeSup(DynamicObject obj) {
        // 查询当前项目下分录状态为C的通知供应商记录
        QFilter filter = new QFilter("project", "=", obj.getPkValue());
        filter.and("supplierentry.entrystatus", "=", "C");
        // True as soon as one record has any supplier entry with status C; the record's own
        // billstatus is not checked here.
        return QueryServiceHelper.exists("pds_noticesupplier", new QFilter[] {filter});
    }
    
    /**
     * 判断项目下是否存在来源为定标或合同、单据状态为C的指定函件类型的通知供应商记录
     * @param projectObj 项目实体
     * @return true-存在 false-不存在
     */
    public static boolean isSendNoticeSup(DynamicObject projectObj) {
    	Set<String> srcBillTypes = PdsCommonUtils.buildSet("src_decision", "src_contract");
    	Set<String> lettersTypes = PdsCommonUtils.buildSet("1", "2", "3", "5", "9");
    	QFilter qfilters = new QFilter("project", QCP.equals, PdsCommonUtils.getPkValue(projectObj));
    	// All conditions are joined with and, and each in condition matches any member of its set.
    	// A record therefore needs one of the two source types, status C, and at least one entry
    	// whose letter type is among the five codes.
    	qfilters.and("srcbilltype", QCP.in, srcBillTypes);
    	qfilters.and("billstatus", QCP.equals, "C");
    	qfilters.and("supplierentry.supletterstype", QCP.in, lettersTypes);
    	return QueryServiceHelper.exists("pds_noticesupplier", qfilters.toArray());
    }
    
    /**
     * 判断项目下是否存在来源为定标或合同、单据状态为C的公告
     * @param projectObj 项目实体
     * @return true-存在 false-不存在
     */
    public static boolean isPublishNotice(DynamicObject projectObj) {
    	Set<String> srcBillTypes = PdsCommonUtils.buildSet("src_decision", "src_contract");
    	Set<String> bizTypes = PdsCommonUtils.buildSet("5", "D");
    	// Notices are matched to the project by srcbillid, not by a project field as in the other
    	// checks.
    	QFilter qfilters = new QFilter("srcbillid", QCP.equals, PdsCommonUtils.getPkValue(projectObj));
    	qfilters.and("srcbilltype", QCP.in, srcBillTypes);
    	qfilters.and("biztype", QCP.in, bizTypes);
    	qfilters.and("billstatus", QCP.equals, "C");
    	return QueryServiceHelper.exists("sou_notice", qfilters.toArray());
    }

    /**
     * 删除项目下暂存状态的通知供应商数据
     */
    public static int deleteNoticeSup(DynamicObject[] objs) {
        // A null array throws NullPointerException here, and an empty array yields an empty in
        // list.
        List<Object> pkList = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            pkList.add(obj.getPkValue());
        }
        QFilter filter = new QFilter("project", "in", pkList);
        filter.and("billstatus", "=", BillStatusEnum.SAVE.getVal());
        // Returns the count reported by the delete call; records in any status other than the save
        // status are left in place.
        return DeleteServiceHelper.delete("pds_noticesupplier", new QFilter[] {filter});
    }
    
    /**
     * 获取单据关联的通知供应商单
     * @param billId 单据id
     * @param pEntityId 单据实体
     * @return 通知供应商单
     */
    public static DynamicObject getNotifyBillObj(Object billId, String pEntityId) {
    	QFilter qfilter = TemplateUtil.getComponentQfilter(billId, pEntityId, "src_notifycomp");
		DynamicObject compData = QueryServiceHelper.queryOne("src_notifycomp", "id", new QFilter[] {qfilter});
		if (null == compData) {
			return null;
		}
		// The id read from the src_notifycomp row is used directly as the primary key of the
		// pds_noticesupplier bill, which relies on the two sharing the same id.
		return BusinessDataServiceHelper.loadSingle(compData.getLong("id"), "pds_noticesupplier");
    }
    
}
