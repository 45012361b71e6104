package com.draratro.snei.np.android.sso.client;

import android.os.Bundle;

/**
 * Receives the events that the account app sends to every client.
 */
public interface OnExternalSsoEventListener {
    void onExternalSsoEvent(SsoClientManager.SsoEventType type, Bundle data);
}
