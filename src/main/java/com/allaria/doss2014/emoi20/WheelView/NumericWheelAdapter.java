/*
 * Wheel adapter that maps index i to the number minValue + i, optionally formatted.
 */
package com.allaria.doss2014.emoi20.WheelView;

/**
 * 从min到max的数字
 */
public class NumericWheelAdapter implements WheelAdapter {
	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// Both ends are included: 0 to 59 gives 60 items.
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		int value = minValue + index;
		// With format "%02d" and minValue 0, index 5 shows "05".
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
