package de.mibetix.reportsnew.reports;

import java.io.Serializable;
import java.util.Date;

/**
 * One named time range of a frequency report, such as a month or a quarter.
 */
public class FrequenceTimeRanges implements Serializable {
	private String name;
	private Date fromDt;
	private Date toDt;

	public FrequenceTimeRanges(String name, Date fromDt, Date toDt) {
		this.name = name;
		this.fromDt = fromDt;
		this.toDt = toDt;
	}

	public String getName() {
		return name;
	}

	public Date getFromDt() {
		return fromDt;
	}

	public Date getToDt() {
		return toDt;
	}

	public void setToDt(Date toDt) {
		this.toDt = toDt;
	}
}
