/*
 * Template base class that builds status entries for one process node. nodeStatusHandle runs four
 * steps in a fixed order: subclasses put filters and select fields into the context, then the base
 * class queries the entity named by the node's biznode.bizobject.number. Each result row becomes a
 * SrcNodeStatusData added to the context's list. The per-row getters are overridable hooks for
 * name, dates, remark and status.
 */
package kd.scm.pds.common.nodestatus;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.SrcDateUtils;

/**
 * @Description 取单据节点的状态数据基类
 */
public abstract class SrcNodeStatusHandler implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Used to log rows that fail while being converted.
	 */
	private static Log log = LogFactory.getLog(SrcNodeStatusHandler.class);

	/**
	 * 获取过滤条件
	 *
	 * @param context
	 */
	public abstract void getNodeStatusFilter(SrcNodeStatusContext context);

	/**
	 * 获取查询属性
	 *
	 * @param context
	 */
	public abstract void getNodeStatusFields(SrcNodeStatusContext context);

	/**
	 * 获取节点结果数据集
	 *
	 * @param context
	 */
	public void getNodeStatusRows(SrcNodeStatusContext context) {
		// With no filters the rows are cleared rather than queried, so stale rows from an earlier
		// step cannot be reused.
		if (context.getFilters() == null) {
			context.setRows(null);
		} else if (null != context.getNodeObj()) {
			String entityName = context.getNodeObj().getDynamicObject("biznode").getString("bizobject.number");
			DynamicObjectCollection rows = QueryServiceHelper.query(entityName, context.getSelectFields(),
					context.getFilters(), context.getOrderBy());
			context.setRows(rows);
		} else {
			context.setRows(null);
		}
	}

	/**
	 * 编辑节点状态数据
	 *
	 * @param context
	 */
	public void getNodeStatusData(SrcNodeStatusContext context) {
		// "A" is what remains when there are no rows.
		context.setBizStatus("A");
		DynamicObjectCollection rows = context.getRows();
		if (rows == null || rows.size() == 0) {
			return;
		}
		// A null list makes add throw inside the try, so every row would be logged and skipped.
		List<SrcNodeStatusData> nodeList = context.getNodeList();
		for (DynamicObject row : rows) {
			// A row that fails is logged and skipped, while the rows after it are still added.
			try {
				SrcNodeStatusData nodeData = new SrcNodeStatusData();
				nodeData.setNodeSeq(context.getNodeSeq());
				nodeData.setNodeName(getNodeName(context, row));
				nodeData.setEntityName(context.getNodeObj().getDynamicObject("biznode").getString("bizobject.number"));
				nodeData.setBillId(row.getLong("id"));
				nodeData.setBillNo(row.getString("billno"));
				nodeData.setBillName(row.getString("billname"));
				nodeData.setBillDate(getBillDate(context, row));
				nodeData.setEndDate(getEndDate(context, row));
				nodeData.setRemark(getRemark(context, row));
				nodeData.setBizStatus(getBizStatus(context, row));
				// getBizStatus is called again here, so an override must return the same value for
				// the same row.
				context.setBizStatus(getBizStatus(context, row));
				// 节点状态加入集合
				nodeList.add(nodeData);
			} catch (Exception e) {
				log.warn("build node status data failed", e);
			}
		}
		context.setNodeList(nodeList);
	}

	/**
	 * 获取节点状态，单据状态为A时返回B
	 *
	 * @param context
	 * @param row
	 * @return
	 */
	public String getBizStatus(SrcNodeStatusContext context, DynamicObject row) {
		// For example, "A" becomes "B", while "C" stays "C" and null stays null.
		return "A".equals(row.getString("bizstatus")) ? "B" : row.getString("bizstatus");
	}

	/**
	 * 显示的节点名称
	 *
	 * @param context
	 * @param row
	 * @return
	 */
	public String getNodeName(SrcNodeStatusContext context, DynamicObject row) {
		// Every row of a node gets the same name, taken from the node definition rather than from
		// the row.
		return context.getNodeObj().getString("biznode.name");
	}

	/**
	 * 备注
	 *
	 * @param context
	 * @param row
	 * @return
	 */
	public String getRemark(SrcNodeStatusContext context, DynamicObject row) {
		return row.getString("remark");
	}

	/**
	 * 单据日期
	 *
	 * @param context
	 * @param row
	 * @return
	 */
	public Date getBillDate(SrcNodeStatusContext context, DynamicObject row) {
		return row.getDate("billdate");
	}

	/**
	 * 截止时间，不早于最大日期时返回空
	 *
	 * @param context
	 * @param row
	 * @return
	 */
	public Date getEndDate(SrcNodeStatusContext context, DynamicObject row) {
		// The end date is returned only when it is strictly before SrcDateUtils.getMaxDate(); a
		// date equal to or later than it, or a missing one, yields null.
		if (null != row.getDate("enddate") && row.getDate("enddate").before(SrcDateUtils.getMaxDate())) {
			return row.getDate("enddate");
		} else {
			return null;
		}
	}

	/**
	 * 获取节点状态数据【1.查询过滤条件，2.设置查询属性，3.查询节点相关单据，4.编辑节点状态数据】
	 *
	 * @param context
	 */
	public void nodeStatusHandle(SrcNodeStatusContext context) {
		// 1.查询过滤条件
		getNodeStatusFilter(context);
		// 2.设置查询属性
		getNodeStatusFields(context);
		// 3.查询节点相关单据
		getNodeStatusRows(context);
		// 4.编辑节点状态数据
		getNodeStatusData(context);
	}

}
