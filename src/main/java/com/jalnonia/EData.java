package com.jalnonia;

/**
 * One tracking record of an order: when it happened (yyyy-MM-dd HH:mm:ss) and what happened.
 */
public class EData {

	private String time, context;

	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getContext() {
		return context;
	}
	public void setContext(String context) {
		this.context = context;
	}
}
