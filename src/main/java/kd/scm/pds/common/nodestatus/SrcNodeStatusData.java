/*
 * Serializable holder for one bill shown under a node: the node's sequence and name; the bill's
 * entity key, id, number, name, date and end date; a remark; and a business status. It is a plain
 * bean with paired getters and setters and no logic. Every field keeps its default value (0 or
 * null) until it is set.
 */
package kd.scm.pds.common.nodestatus;

import java.io.Serializable;
import java.util.Date;

/**
 * @Description 节点状态数据：一个节点下的一张单据
 */
public class SrcNodeStatusData implements Serializable {

	/**
	 * Explicit version id, so serialization compares against 1L instead of an id computed from the
	 * class shape.
	 */
	private static final long serialVersionUID = 1L;
	// 节点顺序号
	private int nodeSeq;
	// 节点名称
	private String nodeName;
	// 单据实体标识
	private String entityName;
	// 单据id
	private long billId;
	// 单据编号
	private String billNo;
	// 单据名称
	private String billName;
	// 单据日期
	private Date billDate;
	// 截止日期
	private Date endDate;
	// 备注
	private String remark;
	// 业务状态
	private String bizStatus;

	// ***********************getter/setter************************//
	public int getNodeSeq() {
		return nodeSeq;
	}

	public void setNodeSeq(int nodeSeq) {
		this.nodeSeq = nodeSeq;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * billId is a primitive long, so an unset id reads as 0 rather than null.
	 */
	public long getBillId() {
		return billId;
	}

	public void setBillId(long billId) {
		this.billId = billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getBillName() {
		return billName;
	}

	public void setBillName(String billName) {
		this.billName = billName;
	}

	public Date getBillDate() {
		return billDate;
	}

	public void setBillDate(Date billDate) {
		this.billDate = billDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getBizStatus() {
		return bizStatus;
	}

	public void setBizStatus(String bizStatus) {
		this.bizStatus = bizStatus;
	}
}
