/*
 * Mutable state shared by the steps of SrcNodeStatusHandler.nodeStatusHandle. The filter and field
 * steps fill filters and selectFields, and the query step reads them plus nodeObj and orderBy to
 * fill rows. The data step turns those rows into entries added to nodeList and records a status in
 * bizStatus. One instance carries the state of a single node through all four steps.
 */
package kd.scm.pds.common.nodestatus;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * @Description 获取节点状态上下文对象
 */
public class SrcNodeStatusContext {
	// 节点定义
	private DynamicObject nodeObj;
	// 节点顺序号
	private int nodeSeq;
	// 项目id
	private long projectId;
	// 供应商id
	private List<Long> supplierList;
	// 过滤条件
	private QFilter[] filters;
	// 查询属性
	private String selectFields;
	// 查询结果
	private DynamicObjectCollection rows;
	// 节点状态
	private String bizStatus;
	// 节点状态数据集合
	private List<SrcNodeStatusData> nodeList;
	// 供应商类型
	private String supplierType;
	/* 查询排序 */
	private String orderBy;
	// 是否确认
	private boolean isConfirm;
	// 外部过滤条件
	private QFilter extFilter;

	// ***********************getter/setter************************//

	public DynamicObject getNodeObj() {
		return nodeObj;
	}

	public void setNodeObj(DynamicObject nodeObj) {
		this.nodeObj = nodeObj;
	}

	public int getNodeSeq() {
		return nodeSeq;
	}

	public void setNodeSeq(int nodeSeq) {
		this.nodeSeq = nodeSeq;
	}

	public long getProjectId() {
		return projectId;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public List<Long> getSupplierList() {
		return supplierList;
	}

	public void setSupplierList(List<Long> supplierList) {
		this.supplierList = supplierList;
	}

	public QFilter[] getFilters() {
		// When this is null, the query step skips the query and sets rows to null.
		return filters;
	}

	public void setFilters(QFilter[] filters) {
		this.filters = filters;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(String selectFields) {
		this.selectFields = selectFields;
	}

	public DynamicObjectCollection getRows() {
		// Set to null when filters or nodeObj is missing, otherwise holds the query result.
		return rows;
	}

	public void setRows(DynamicObjectCollection rows) {
		this.rows = rows;
	}

	public String getBizStatus() {
		// Reset to "A" at the start of getNodeStatusData, then overwritten per row, so it ends
		// with the status of the last row processed.
		return bizStatus;
	}

	public void setBizStatus(String bizStatus) {
		this.bizStatus = bizStatus;
	}

	public List<SrcNodeStatusData> getNodeList() {
		// Must be non-null before the data step, which adds to this list directly instead of
		// creating it.
		return nodeList;
	}

	public void setNodeList(List<SrcNodeStatusData> nodeList) {
		this.nodeList = nodeList;
	}

	public String getSupplierType() {
		return supplierType;
	}

	public void setSupplierType(String supplierType) {
		this.supplierType = supplierType;
	}

	public String getOrderBy() {
		// Passed unchanged as the order-by argument of the query.
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public boolean isConfirm() {
		return isConfirm;
	}

	public void setConfirm(boolean isConfirm) {
		this.isConfirm = isConfirm;
	}

	public QFilter getExtFilter() {
		return extFilter;
	}

	public void setExtFilter(QFilter extFilter) {
		this.extFilter = extFilter;
	}

}
