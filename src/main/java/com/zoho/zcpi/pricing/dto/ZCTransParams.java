/*
 * Holds a transaction id and the recurring and due-now amounts as nullable values that
 * ZCTransObject carries.
 */
package com.zoho.zcpi.pricing.dto;

public class ZCTransParams {
	
	String transactionId;
	Double recurringDue;
	Double dueNow;
	
	
	public String getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	public Double getRecurringDue() {
		return recurringDue;
	}
	public void setRecurringDue(Double recurringDue) {
		this.recurringDue = recurringDue;
	}
	public Double getDueNow() {
		return dueNow;
	}
	public void setDueNow(Double dueNow) {
		this.dueNow = dueNow;
	}
	
	

}
