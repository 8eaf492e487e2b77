/*
 * Holds one tracked order and mirrors a row of the remind table that RItemDao reads and writes.
 * The id is companyID_orderNumber. rStatus takes 0, 1 or 3 as set by QueryResult, and eState 2 or
 * above counts as finished. hasNew is cleared to 0 when the result is viewed.
 */
package com.jalnonia;

public class RItem {

	private int rStatus, eState, hasNew;
	private String lastedTime, remark, id, 
			orderId, orderCompany;
	/**
	 * Only filled when RItemDao loads a row; addRItem stamps its own time instead of reading this.
	 */
	private long insertTime;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getOrderCompany() {
		return orderCompany;
	}
	public void setOrderCompany(String orderCompany) {
		this.orderCompany = orderCompany;
	}
	public String getLastedTime() {
		return lastedTime;
	}
	public void setLastedTime(String lastedTime) {
		this.lastedTime = lastedTime;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public int getRStatus() {
		return rStatus;
	}
	public void setRStatus(int rStatus) {
		this.rStatus = rStatus;
	}
	public int getEState() {
		return eState;
	}
	public void setEState(int eState) {
		this.eState = eState;
	}
	public int getHasNew() {
		return hasNew;
	}
	public void setHasNew(int hasNew) {
		this.hasNew = hasNew;
	}

	public long getInsertTime() {
		return insertTime;
	}

	public void setInsertTime(long insertTime) {
		this.insertTime = insertTime;
	}
}
