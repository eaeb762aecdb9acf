/*
 * Source of wheel rows: a count, and the text for each index.
 */
package com.allaria.doss2014.emoi20.WheelView;

/**
 * 滚轮的数据
 */
public interface WheelAdapter {
	int getItemsCount();

	String getItem(int index);
}
