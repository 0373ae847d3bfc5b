/*
 * Base for typed filter nodes. setValue treats null and empty text as unset and otherwise passes
 * the value through the subclass's convert, so getValue returns either null or the subclass's
 * type. Subclasses supply only convert, and the date nodes share toDate. clone gives a shallow
 * copy.
 */
package kd.mmc.phm.mservice.model.filter.impl;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.phm.mservice.model.enums.VType;
import kd.mmc.phm.mservice.model.filter.CompareSetting;
import kd.mmc.phm.mservice.model.filter.IFilterNode;

/**
 * 筛选节点基类：设值时转换为子类比较所用的类型，null 或空文本为未设值
 */
public abstract class AbstractFilterNode implements IFilterNode, Cloneable {

	private String id;

	private VType vtype;

	private Serializable value;

	private CompareSetting[] settings;

	public AbstractFilterNode(String id, VType vtype) {
		this.id = id;
		this.vtype = vtype;
	}

	protected abstract Serializable convert(Serializable value);

	@Override
	public String getId() {
		return id;
	}

	@Override
	public VType getVType() {
		return vtype;
	}

	@Override
	public Serializable getValue() {
		return value;
	}

	@Override
	public void setValue(Serializable value) {
		// Conversion errors propagate from here without assigning anything. For example, text
		// "abc" on a DecimalFilterNode throws and leaves the previous value in place.
		this.value = value == null || "".equals(value) ? null : convert(value);
	}

	@Override
	public CompareSetting[] getApplySettings() {
		return settings;
	}

	/**
	 * This setter is not part of IFilterNode, so callers need the concrete type to set settings.
	 */
	public void setApplySettings(CompareSetting[] settings) {
		this.settings = settings;
	}

	@Override
	public Object clone() {
		try {
			// Object.clone copies fields shallowly, so the clone shares the same settings array
			// and value object. Changing an element of one node's settings affects the other,
			// while calling setValue on the clone does not.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 日期、毫秒数或文本按 pattern 转为日期，精度为 pattern 所含的最小单位
	 */
	protected static Date toDate(Serializable value, String pattern) {
		// A new formatter is created on each call, in the default time zone.
		SimpleDateFormat fmt = new SimpleDateFormat(pattern);
		try {
			// Numbers are taken as epoch milliseconds.
			if (value instanceof Number) {
				value = new Date(((Number) value).longValue());
			}
			// A Date is formatted and parsed back, which drops anything finer than the pattern;
			// with yyyy-MM-dd a time of day becomes midnight. Text is parsed from its start, so
			// anything after a full match of the pattern is ignored.
			return fmt.parse(value instanceof Date ? fmt.format(value) : value.toString());
		} catch (ParseException e) {
			throw new KDBizException(e, new ErrorCode("", "filter value is not a date: %s"), value);
		}
	}
}
