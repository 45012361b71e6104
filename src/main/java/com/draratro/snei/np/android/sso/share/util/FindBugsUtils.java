package com.draratro.snei.np.android.sso.share.util;

/**
 * Workarounds for FindBugs.
 */
public class FindBugsUtils {

	/**
	 * A plain null test.
	 */
	public static boolean isNull(Object value) {
		return value == null;
	}
	
	/**
	 * Does nothing with its argument.
	 */
	public static void useField(Object field) {
		
	}
	
	/**
	 * Waits on the given object once.
	 * 
	 * @param object the object to wait on.
	 * @throws InterruptedException
	 */
	public static void waitObject(Object object) throws InterruptedException {
		// The loop body runs exactly once. The caller must hold the object's monitor, or
		// Object.wait throws IllegalMonitorStateException.
		boolean done = false;
		while (!done) {
			object.wait();
			done = true;
		}
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	public static <T> T nullable(T value) {
		return value;
	}
}
