package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.os.Bundle;

/**
 * Receives the outcome of a delegate chain: the result bundle, or the exception that stopped it.
 */
public interface DelegateObserver {
    void onResult(Bundle result);

    void onError(Exception e);
}
