package com.ralverio.companionutil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An array of String type.<br>
 * Dynamically allocate memory. 
 */
public class CompanionUtilStringArray {

	/**
	 * Array of string.
	 */
	private ArrayList<String> values = null;

	/**
	 * Construct.
	 */
	CompanionUtilStringArray() {
		this.values = new ArrayList<>();
	}

	/**
	 * Constructor.
	 * 
	 * @param strings Array of character string.
	 */
	CompanionUtilStringArray(final String[] strings) {
		// Copies into a new list, so later writes to the caller's array do not appear here. A null
		// array throws NullPointerException.
		this.values = new ArrayList<>(Arrays.asList(strings));
	}

	/**
	 * Set Integer type value.
	 * 
	 * @param value Integer type value.
	 * @return The instance.
	 */
	CompanionUtilStringArray add(final int value) {
		// Stored as decimal text. For example, 42 becomes "42", which getInt parses back.
		this.values.add(Integer.toString(value));
		return this;
	}

	/**
	 * Set String type value.
	 * 
	 * @param value String type value.
	 * @return The instance.
	 */
	CompanionUtilStringArray add(final String value) {
		this.values.add(value);
		return this;
	}

	/**
	 * Get String type value.
	 * 
	 * @param index Index of array.
	 * @return Value.
	 */
	String get(final int index) {
		return this.values.get(index);
	}

	/**
	 * @return The values.
	 */
	ArrayList<String> get() {
		// Returns the live list, so changes made to it show up in this array.
		return this.values;
	}

	/**
	 * Get Integer type value.
	 * 
	 * @param index Index of array.
	 * @return Value.
	 */
	int getInt(final int index) {
		// Throws NumberFormatException if the entry is not integer text.
		return Integer.parseInt(this.values.get(index));
	}

	/**
	 * @return If is empty with values, true.
	 */
	boolean isEmpty() {
		return this.values.isEmpty();
	}

	/**
	 * @return Array of the string.
	 */
	String[] toArray() {
		return this.values.toArray(new String[this.values.size()]);
	}
}
