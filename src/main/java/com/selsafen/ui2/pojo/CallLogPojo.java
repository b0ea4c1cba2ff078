/*
 * Holds one call-log row as strings that are filled through setters and read by CallLogAdapter.
 * The name, number, time, date and duration are shown as text. noOfTimes is compared with "1" to
 * decide whether a repeat count is appended to the name. Each field stays null until its setter is
 * called.
 */
package com.selsafen.ui2.pojo;

public class CallLogPojo {
	String contactName;
	String contactNo;

	String date;
	String time;
	String totalTime;
	String contactType;

	String noOfTimes;

	public String getContactName() {
		return contactName;
	}

	public String getContactNo() {
		return contactNo;
	}

	public String getContactType() {
		return contactType;
	}

	public String getDate() {
		return date;
	}

	public String getNoOfTimes() {
		return noOfTimes;
	}

	public String getTime() {
		return time;
	}

	public String getTotalTime() {
		return totalTime;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setContactNo(String contactNo) {
		this.contactNo = contactNo;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setNoOfTimes(String noOfTimes) {
		this.noOfTimes = noOfTimes;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}

}
