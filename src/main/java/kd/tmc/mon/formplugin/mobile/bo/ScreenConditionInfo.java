/*
 * Holds one set of screening criteria (a date span, a counterparty unit, a summary text and an
 * amount range) so they can be passed between pages. The two string constants name the page
 * parameters under which the object travels. The values are set through the constructor and
 * changed through the setters. Nothing here checks them, so any field may be null and the start
 * amount is never compared with the end amount.
 */
package kd.tmc.mon.formplugin.mobile.bo;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.mon.formplugin.mobile.daterange.DateRange;

/**
 * 筛选条件业务对象
 */
public class ScreenConditionInfo implements Serializable {
	/**
	 * Fixed at 1, so a serialized copy can be read back only while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 跳转页面参数名
	 */
	public static final String SCREEN_CONDITION_PARAMETER = "screen_condition_parameter";

	/**
	 * 默认新窗口跳转参参数名
	 */
	public static final String DEFAULT_SCREEN_CONDITION_PARAMETER = "default_screen_condition_parameter";
	/**
	 * 跨度选择
	 */
	private DateRange dateRange;

	/**
	 * 对手单位
	 */
	private String oppUnit;

	/**
	 * 摘要
	 */
	private String description;

	/**
	 * 开始金额
	 */
	private BigDecimal amountStart;

	/**
	 * 结束金额
	 */
	private BigDecimal amountEnd;

	/**
	 * Stores each argument exactly as given, with no copying or validation.
	 */
	public ScreenConditionInfo(DateRange dateRange, String oppUnit, String description, BigDecimal amountStart, BigDecimal amountEnd) {
		this.dateRange = dateRange;
		this.oppUnit = oppUnit;
		this.description = description;
		this.amountStart = amountStart;
		this.amountEnd = amountEnd;
	}

	public DateRange getDateRange() {
		return dateRange;
	}

	public void setDateRange(DateRange dateRange) {
		this.dateRange = dateRange;
	}

	public String getOppUnit() {
		return oppUnit;
	}

	public void setOppUnit(String oppUnit) {
		this.oppUnit = oppUnit;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getAmountStart() {
		return amountStart;
	}

	public void setAmountStart(BigDecimal amountStart) {
		this.amountStart = amountStart;
	}

	public BigDecimal getAmountEnd() {
		return amountEnd;
	}

	public void setAmountEnd(BigDecimal amountEnd) {
		this.amountEnd = amountEnd;
	}
}
