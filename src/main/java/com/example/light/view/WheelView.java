/*
 * Draws a vertical picker of text rows centred on the current item and moves that item by whole
 * rows as the finger drags. The adapter supplies the row count and text; rows out of range are
 * skipped, or wrapped by modulo when the wheel is cyclic.
 */
package com.example.light.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wheel picker: shows the visible items around the current one, the current one in the value
 * colour and the rest in the item colour. Dragging up or down moves the current item by one for
 * each item height, stopping at the ends unless the wheel is cyclic.
 */
public class WheelView extends View {
	private WheelAdapter<?> adapter;
	private int visibleItems = 5;
	private boolean cyclic;
	private int currentItem;
	private int itemColor;
	private int valueColor;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Row spacing and the drag distance for one step: 32dp, e.g. 64px at density 2.
	 */
	private final int itemHeight;
	private float lastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		itemHeight = (int) (32 * density);
		paint.setTextSize(18 * density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(WheelAdapter<?> adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public void setCurrentItem(int index) {
		currentItem = index;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setItemColor(int color) {
		itemColor = color;
		invalidate();
	}

	public void setValueColor(int color) {
		valueColor = color;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for one row height per visible item, e.g. 64 × 5 = 320px at density 2, while
		// resolveSize keeps it within the parent's limit.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(itemHeight * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null) {
			return;
		}
		int count = adapter.getItemsCount();
		// ascent is negative and descent positive, so subtracting half their sum lowers the
		// baseline until the glyphs sit centred in the view.
		float centerY = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f;
		for (int i = -visibleItems / 2; i <= visibleItems / 2; i++) {
			int index = currentItem + i;
			if (cyclic) {
				// Wraps negatives too: with 10 items, index -1 gives (-1 % 10 + 10) % 10 = 9.
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			paint.setColor(i == 0 ? valueColor : itemColor);
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, centerY + i * itemHeight, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Truncates toward zero, so only whole rows count; dragging up makes lastY - y
			// positive and moves to later items.
			int steps = (int) ((lastY - event.getY()) / itemHeight);
			if (steps != 0 && adapter != null) {
				// Moves lastY only by the rows used, so the leftover part of a row carries into
				// the next move: 140px at 64px per row gives 2 steps and leaves 12px.
				lastY -= steps * itemHeight;
				int count = adapter.getItemsCount();
				int index = currentItem + steps;
				if (cyclic) {
					index = (index % count + count) % count;
				} else {
					index = Math.max(0, Math.min(count - 1, index));
				}
				setCurrentItem(index);
			}
			break;
		default:
			break;
		}
		return true;
	}
}
