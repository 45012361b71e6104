/*
 * Logging contract the library calls into. Each level from trace through fatal has message writers
 * with and without a throwable, and every level but fatal has a check for whether it is on.
 */
package com.draratro.snei.np.android.sso.share.logging;

/**
 * The log that the sign-in library writes through; the host sets it with NpLog.setLog.
 */
public interface Log {
    /**
     * fatal has no matching isEnabled check.
     */
    boolean isTraceEnabled();
    boolean isDebugEnabled();
    boolean isInfoEnabled();
    boolean isWarnEnabled();
    boolean isErrorEnabled();

    void trace(String message);
    void trace(String message, Throwable throwable);
    void debug(String message);
    void debug(String message, Throwable throwable);
    void info(String message);
    void info(String message, Throwable throwable);
    void warn(String message);
    void warn(String message, Throwable throwable);
    void error(String message);
    void error(String message, Throwable throwable);
    void fatal(String message);
    void fatal(String message, Throwable throwable);
}
