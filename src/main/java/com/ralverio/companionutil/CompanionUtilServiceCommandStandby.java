/*
 * Pairs a delay with a deliverer built from the listener. deliver hands a result code to that
 * listener through CompanionUtilCallbackDeliver.
 */
package com.ralverio.companionutil;

class CompanionUtilServiceCommandStandby {
	private final CompanionUtilCallbackDeliver callbackDeliver;
	private final long delay;

	CompanionUtilServiceCommandStandby(ICompanionUtilManagerOnCallbackListener listener, long delay) {
		callbackDeliver = new CompanionUtilCallbackDeliver(listener);
		this.delay = delay;
	}

	void deliver(int result) {
		callbackDeliver.deliver(result);
	}

	long getDelay() {
		return delay;
	}
}
