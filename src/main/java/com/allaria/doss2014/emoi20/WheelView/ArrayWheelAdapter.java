/*
 * Wheel adapter over a fixed array that shows each item's toString(), cut to its first length
 * characters.
 */
package com.allaria.doss2014.emoi20.WheelView;

/**
 * 数组中的各项；length 是一项最多显示的字符数
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	private final T[] items;
	private final int length;

	public ArrayWheelAdapter(T[] items, int length) {
		this.items = items;
		this.length = length;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		String item = items[index].toString();
		// For example, with length 3, "January" is shown as "Jan".
		return item.length() > length ? item.substring(0, length) : item;
	}
}
