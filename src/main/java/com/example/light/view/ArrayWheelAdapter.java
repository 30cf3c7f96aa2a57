/*
 * Backs a wheel with an array, showing each element by its toString(); setData swaps in a new
 * array without making a new adapter.
 */
package com.example.light.view;

/**
 * A WheelAdapter over an array; each item shows as its text.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter<T> {
	private T items[];

	public ArrayWheelAdapter(T items[]) {
		this.items = items;
	}

	@Override
	public String getItem(int position) {
		return items[position].toString();
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public int getMaximumLength() {
		// Starts at 0, so an empty array reports a maximum length of 0.
		int max = 0;
		for (T item : items) {
			max = Math.max(max, item.toString().length());
		}
		return max;
	}

	@Override
	public void setData(T data[]) {
		this.items = data;
	}
}
