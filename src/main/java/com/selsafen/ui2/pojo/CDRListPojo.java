package com.selsafen.ui2.pojo;

/**
 * Plain holder for one call-detail record: duration in whole seconds, amount as text.
 */
public class CDRListPojo {
	/**
	 * All four hold text and stay null until set; nothing here converts or checks them.
	 */
	String name;
	String number;
	String duration;
	String amount;

	public String getAmount() {
		return amount;
	}

	public String getDuration() {
		return duration;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

}
