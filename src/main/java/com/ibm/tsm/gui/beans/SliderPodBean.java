package com.ibm.tsm.gui.beans;

import java.io.Serializable;

/**
 * The at-risk settings of one client type: the interval and whether skipped files count as
 * failures (YES or NO).
 */
public class SliderPodBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private int interval;
	private String useSkip;

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getUseSkip() {
		return useSkip;
	}

	public void setUseSkipValue(String useSkip) {
		this.useSkip = useSkip;
	}
}
