/*
 * Forwards log output to one injected Log sink, and does nothing while no sink is set. The short
 * methods (d, e, i, v, w, wtf) prefix the message with "[tag] " and pass it to the matching sink
 * level. The long methods (debug, error, info, trace, warn) first find the calling stack frame and
 * resolve a tag from it. They then prepend the caller's line and method, apply String.format, and
 * route the result through a LogWriter to the matching short method. As a result, every message
 * ends up as "[tag] [Lline] method: text".
 */
package com.draratro.snei.np.android.sso.share.util;

import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.logging.Log;

public class NpLog {
	
	/**
	 * A single static sink shared by all callers; null silences every method. It is replaced only
	 * through setLog and has no synchronization.
	 */
	private static Log logger = null;
	
	/**
	 * Lets emit take the level as a value: each writer forwards to exactly one short-named level
	 * method.
	 */
	private interface LogWriter {
		
		void write(String tag, String string);
	}
	
	private static final LogWriter debugWriter = new LogWriter() {
		@Override
		public void write(String tag, String string) {
			d(tag, string);
		}
	};
	
	private static final LogWriter errorWriter = new LogWriter() {
		@Override
		public void write(String tag, String string) {
			e(tag, string);
		}
	};
	
	private static final LogWriter infoWriter = new LogWriter() {
		@Override
		public void write(String tag, String string) {
			i(tag, string);
		}
	};
	
	private static final LogWriter traceWriter = new LogWriter() {
		@Override
		public void write(String tag, String string) {
			v(tag, string);
		}
	};
	
	private static final LogWriter warnWriter = new LogWriter() {
		@Override
		public void write(String tag, String string) {
			w(tag, string);
		}
	};
	
	private NpLog() {
		//Nothing to do
	}
	
	/**
	 * Affects every caller at once; passing null turns all logging off.
	 */
	public static void setLog(com.draratro.snei.np.android.sso.share.logging.Log logger) {
		NpLog.logger = logger;
	}

	public static void d(String loggerName, String message) {
		if (logger != null) {
			logger.debug(formatMessage(loggerName, message));
		}
	}
	
	public static void d(String loggerName, String message, Throwable throwable) {
		if (logger != null) {
			logger.debug(formatMessage(loggerName, message), throwable);
		}
	}
	
	public static void e(String loggerName, String message) {
		if (logger != null) {
			logger.error(formatMessage(loggerName, message));
		}
	}
	
	public static void e(String loggerName, String message, Throwable throwable) {
		if (logger != null) {
			logger.error(formatMessage(loggerName, message), throwable);
		}
	}
	
	public static void i(String loggerName, String message) {
		if (logger != null) {
			logger.info(formatMessage(loggerName, message));
		}
	}
	
	public static void i(String loggerName, String message, Throwable throwable) {
		if (logger != null) {
			logger.info(formatMessage(loggerName, message), throwable);
		}
	}
	
	public static void v(String loggerName, String message) {
		if (logger != null) {
			logger.trace(formatMessage(loggerName, message));
		}
	}
	
	public static void v(String loggerName, String message, Throwable throwable) {
		if (logger != null) {
			logger.trace(formatMessage(loggerName, message), throwable);
		}
	}
	
	public static void w(String loggerName, String message) {
		if (logger != null) {
			logger.warn(formatMessage(loggerName, message));
		}
	}
	
	public static void w(String loggerName, String message, Throwable throwable) {
		if (logger != null) {
			logger.warn(formatMessage(loggerName, message), throwable);
		}
	}
	
	public static void wtf(String loggerName, String message) {
		if (logger != null) {
			logger.fatal(formatMessage(loggerName, message));
		}
	}
	
	public static void wtf(String loggerName, String message, Throwable throwable) {
		if (logger != null) {
			logger.fatal(formatMessage(loggerName, message), throwable);
		}
	}
	
	/**
	 * Maps android.util.Log level constants to the sink's enabled checks. The tag is ignored. The
	 * result is false when no sink is set or the level is not listed.
	 */
	public static boolean isLoggable(String tag, int level) {
		boolean isLoggable = false;
		if (logger != null) {
			// Levels follow android.util.Log.
			switch (level) {
			// ASSERT is answered by the warn check, not by a fatal check.
			case android.util.Log.ASSERT:
				isLoggable = logger.isWarnEnabled();
				break;
			case android.util.Log.DEBUG:
				isLoggable = logger.isDebugEnabled();
				break;
			case android.util.Log.ERROR:
				isLoggable = logger.isErrorEnabled();
				break;
			case android.util.Log.INFO:
				isLoggable = logger.isInfoEnabled();
				break;
			case android.util.Log.VERBOSE:
				isLoggable = logger.isTraceEnabled();
				break;
			case android.util.Log.WARN:
				isLoggable = logger.isWarnEnabled();
				break;
			default:
				break;
			}
		}
		return isLoggable;
	}
	
	public static void debug(String logger, String format, Object... args) {
		emit(debugWriter, logger, callerElement(), format, args);
	}

	public static void debug(Object logger, String format, Object... args) {
		emit(debugWriter, logger, callerElement(), format, args);
	}
	
	public static void error(String logger, String format, Object... args) {
		emit(errorWriter, logger, callerElement(), format, args);
	}
	
	public static void error(Object logger, String format, Object... args) {
		emit(errorWriter, logger, callerElement(), format, args);
	}
	
	public static void info(String logger, String format, Object... args) {
		emit(infoWriter, logger, callerElement(), format, args);
	}
	
	public static void info(Object logger, String format, Object... args) {
		emit(infoWriter, logger, callerElement(), format, args);
	}
	
	public static void trace(String logger, String format, Object... args) {
		emit(traceWriter, logger, callerElement(), format, args);
	}
	
	public static void trace(Object logger, String format, Object... args) {
		emit(traceWriter, logger, callerElement(), format, args);
	}
	
	public static void warn(String logger, String format, Object... args) {
		emit(warnWriter, logger, callerElement(), format, args);
	}
	
	public static void warn(Object logger, String format, Object... args) {
		emit(warnWriter, logger, callerElement(), format, args);
	}

	public static String format(String format, Object... args) {
		return String.format(format, args);
	}

	/**
	 * Example: tag "Foo" and message "bar" give "[Foo] bar"; a null or empty tag gives "[] bar".
	 */
	private static String formatMessage(String tag, String message) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		
		if (!TextUtils.isEmpty(tag)) {
			builder.append(tag);
		}
		
		builder.append("] ").append(message);
		
		return builder.toString();
	}
	
	/**
	 * Returns the first stack frame outside NpLog that follows a NpLog frame.
	 */
	private static StackTraceElement callerElement() {
		final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		if (stack == null) {
			return null;
		}
		final String name = NpLog.class.getName();
		boolean prevIsNpLogClass = false;
		// Frames before the first NpLog frame are skipped, such as the getStackTrace frames. The
		// first non-NpLog frame after it is returned. Because callerElement is called directly
		// from debug, error and the like, that frame is the code that called them.
		for (int i = 0; i < stack.length; i++) {
			final StackTraceElement element = stack[i];
			final String className = element.getClassName();
			if (prevIsNpLogClass) {
				if (!name.equals(className)) {
					return element;
				}
			} else if (name.equals(className)) {
				prevIsNpLogClass = true;
			}
		}
		return null;
	}
	
	private static String formatLocation(StackTraceElement element) {
		if (element == null) {
			return "";
		}
		return "[L" + element.getLineNumber() + "] " + element.getMethodName() + ": ";
	}
	
	private static String simpleClassName(String className) {
		if (className == null) {
			return null;
		}
		// Example: "a.b.Outer$Inner" gives "Outer$Inner"; a name without dots is returned whole.
		int pos = className.lastIndexOf(".");
		if (pos < 0) {
			pos = 0;
		} else {
			pos++;
		}
		return className.substring(pos);
	}
	
	/**
	 * A String tag is used as is, a Class gives its simple name, and any other object gives its
	 * class's simple name. With a null tag the caller frame's class is used, or "" when there is
	 * no frame.
	 */
	private static String resolveTag(Object tag, StackTraceElement element) {
		if (tag instanceof String) {
			return (String) tag;
		} else if (tag instanceof Class<?>) {
			return ((Class<?>)tag).getSimpleName();
		} else if (tag != null) {
			return tag.getClass().getSimpleName();
		}
		if (element == null) {
			return "";
		}
		final String className = element.getClassName();
		return simpleClassName(className);
	}

	private static void emit(LogWriter logWriter, Object tag, StackTraceElement callerInfo, String format,
			Object... args) {
		String resolvedTag = resolveTag(tag, callerInfo);
		// A null format logs only the location. A null args array uses the format literally,
		// without String.format, so '%' is not interpreted. A varargs call with no arguments
		// passes an empty array, not null, and therefore still goes through String.format.
		if (format == null) {
			logWriter.write(resolvedTag, formatLocation(callerInfo));
		} else if (args == null) {
			logWriter.write(resolvedTag, formatLocation(callerInfo) + format);
		} else {
			logWriter.write(resolvedTag, formatLocation(callerInfo) + String.format(format, args));
		}
	}
}
