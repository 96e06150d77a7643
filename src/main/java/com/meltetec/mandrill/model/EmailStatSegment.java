/*
 * Chart periods with their bucket counts: 24 hourly points per day, and 7 or 30 daily points.
 */
package com.meltetec.mandrill.model;

import java.io.Serializable;

public enum EmailStatSegment implements Serializable {

	DAY(24), WEEK(7), MONTH(30);

	private int value;

	private EmailStatSegment(int value) {

		this.value = value;

	}

	public int getValue() {

		return value;

	}

}
