package com.ralverio.companionutil.web;

import android.os.Bundle;

/**
 * Receives the account events of CompanionUtilNpAccountManager.
 */
public interface ICompanionUtilNpAccountManagerCallback {
    void handleEvent(CompanionUtilNpAccountManager.EventType eventType, Bundle data);
}
