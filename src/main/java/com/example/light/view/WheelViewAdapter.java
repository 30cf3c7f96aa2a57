package com.example.light.view;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface
 */
public interface WheelViewAdapter {
    /**
     * Gets view for specified item
     * @param index the item index
     * @param cachedView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item view
     */
	View getItem(int index, View cachedView, ViewGroup parent);
	
	/**
	 * Get empty item
	 */
	View getEmptyItem(View cachedView, ViewGroup parent);
    
    /**
     * Gets count of items
     * @return the count of wheel items
     */
	int getItemsCount();
	
	/**
     * Register an observer that is called when changes happen to the data used by this adapter.
	 * @param observer the observer to be registered
	 */
	void registerDataSetObserver(DataSetObserver observer);

	/**
     * Unregister an observer that has previously been registered with this adapter via
	 * {@link #registerDataSetObserver}
	 * @param observer the object to unregister
	 */
	void unregisterDataSetObserver(DataSetObserver observer);
	
}
