package com.meldatix;

/**
 * Provides a string to indicate the section of each input item
 * 
 * 
 */
public interface Sectionizer<T>{
	/**
	 * Returns the section title under which the given item is grouped.
	 */
	String getSectionTitleForItem(T instance);
}
