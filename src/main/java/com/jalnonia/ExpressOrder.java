package com.jalnonia;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed tracking answer. message is "ok" when the order was found, status is 1 when records came
 * back, state is the tracking state code and datas holds the records, oldest first.
 */
public class ExpressOrder {

	private String message = "";
	private int status, state;
	private List<EData> datas = new ArrayList<EData>();

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public List<EData> getDatas() {
		return datas;
	}
}
