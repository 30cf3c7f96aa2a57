/*
 * Interface providing a wheel's item strings, count and longest length.
 */
package com.example.light.view;

public interface WheelAdapter<T> {
	String getItem(int position);
	
	int getItemsCount();
	
	int getMaximumLength();
	
	void setData(T data[]);
}
