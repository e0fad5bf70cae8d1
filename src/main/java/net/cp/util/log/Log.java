/*
 * Gives each class name one shared wrapper around a log4j Category, caches it in a static table,
 * and maps the wrapper's severity methods onto standard and custom levels. initialize loads the
 * "Logging" configuration file once and registers a listener that reapplies it when the file is
 * refreshed. On every call it also reopens rolling file appenders on paths returned by the current
 * PathResolver. All logging goes through two private primitives that drop a NullPointerException
 * instead of passing it to the caller.
 */
package net.cp.util.log;

import java.util.Enumeration;
import java.util.Hashtable;

import net.cp.util.config.ConfigFileEntry;
import net.cp.util.config.ConfigListener;
import net.cp.util.config.SystemConfigMgr;
import net.cp.util.path.PathResolverFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.xml.DOMConfigurator;

public class Log {
	static {
		// Runs at class load, so messages logged before initialize still reach the basic console
		// setup.
		BasicConfigurator.configure();
	}

	private Category category = null;
	
	private static final String LOG_CONFIG = "Logging";
	/**
	 * Non-null once initialize has run; it keeps the config file from being loaded and listened to
	 * a second time.
	 */
	private static ConfigListener configListener = null;
	
	/**
	 * Maps a category name string to its Log.
	 */
	private static final Hashtable logs = new Hashtable();
	
	public static class LogMgr {
		public static void initialize() {
			Log.initialize();
		}
	} 

	private Log(String className) {
		this.category = Category.getInstance(className);
	}
	
	/**
	 * The cache is a Hashtable, so the read needs no block of its own; a Log built for a name
	 * already cached replaces the cached one but shares the same category.
	 */
	public static Log getInstance(String className) {
		Log l = (Log) logs.get(className);
		if ( l == null ) {
			synchronized(logs) {
				l = new Log(className);
				logs.put(className, l);
			}
		}
		return l;
	}
	
	/**
	 * Uses the fully qualified class name, so getInstance(Foo.class) and getInstance("pkg.Foo")
	 * share one cache entry and category.
	 */
	public static Log getInstance(Class classObj) {
			return Log.getInstance(classObj.getName());
	}
	
	/**
	 * Only the root level changes; a logger given its own level in configuration keeps it.
	 */
	public static void setDebug(boolean flag) {
		if ( flag == true ) {
			Category.getRoot().setLevel(Level.DEBUG);
		} else {
			Category.getRoot().setLevel(Level.ERROR);
		}
	}
	
	/**
	 * The once-only block is guarded by configListener, but the appender path pass below runs on
	 * every call.
	 */
	public static synchronized void initialize() {
		if ( configListener == null ) {
			final ConfigFileEntry logConfigFile = SystemConfigMgr.getInstance().getConfigFile(LOG_CONFIG);
			
			configListener = new ConfigListener() {
				public void refreshConfig(ConfigFileEntry config) {
				// Ignores its argument and rebuilds the configuration from the captured entry's
				// document element.
				DOMConfigurator.configure(logConfigFile.getDocument().getDocumentElement());
				}
			};
			logConfigFile.addListener(configListener);
			// Applies the configuration now instead of waiting for the first refresh.
			configListener.refreshConfig(logConfigFile);
		}
		Enumeration loggers = LogManager.getCurrentLoggers();
		while ( loggers.hasMoreElements() ) {
			Enumeration appenders = ((Logger) loggers.nextElement()).getAllAppenders();
			while ( appenders.hasMoreElements() ) {
				Object obj = appenders.nextElement();
				// Only appenders from log4j's rolling package are rewritten here;
				// net.cp.util.log.RollingFileAppender already resolves its path in setFile.
				if ( obj instanceof org.apache.log4j.rolling.RollingFileAppender ) {
					((org.apache.log4j.rolling.RollingFileAppender) obj).setFile(PathResolverFactory.getResolver().getRealPath(((org.apache.log4j.rolling.RollingFileAppender) obj).getFile()));
					// The appender was activated on the configured path; reopen it on the resolved one.
					((org.apache.log4j.rolling.RollingFileAppender) obj).activateOptions();
				}
			}
		}
	}
	
/*
 * Log Helper methods
 */
	public boolean logEmergency() {
		// Callers check these before building costly messages; each returns false if the check
		// throws a NullPointerException.
		return this.isEnabledFor(LogLevel.EMERGENCY);
	}
	
	public boolean logAlert() {
		return this.isEnabledFor(LogLevel.ALERT);
	}
	
	public boolean logCritical() {
		return this.isEnabledFor(LogLevel.CRITICAL);
	}
	
	public boolean logError() {
		return this.isEnabledFor(Priority.ERROR);
	}
	
	public boolean logWarning() {
		return this.isEnabledFor(Priority.WARN);
	}
	
	public boolean logNotice() {
		return this.isEnabledFor(LogLevel.NOTICE);
	}

	public boolean logInformation() {
		return this.isEnabledFor(Priority.INFO);
	}
	
	public boolean logDebug() {
		return this.isEnabledFor(Priority.DEBUG);
	}
	
/* Emergency */	
	public void emergency(String message) {
		log(LogLevel.EMERGENCY, message);
	}
	
	public void emergency(Throwable cause) {
		// A bare throwable is logged only when DEBUG is enabled, so with the root at ERROR,
		// emergency(e) writes nothing.
		if ( isEnabledFor(LogLevel.DEBUG) == true ) {
			log(LogLevel.EMERGENCY, null, cause);
		}
	}	
	
	public void emergency(String message, Throwable cause) {
		// The message goes out at EMERGENCY without a trace, then again with the trace at DEBUG,
		// so at DEBUG it appears twice.
		emergency(message);
		if ( logDebug() == true ) {
			debug(message, cause);
		}
	}
	
/* Alert */		
	public void alert(String message) {
		log(LogLevel.ALERT, message);
	}
	
	public void alert(Throwable cause) {
		if ( isEnabledFor(LogLevel.DEBUG) == true ) {			
			log(LogLevel.ALERT, null, cause);
		}
	}	
	
	public void alert(String message, Throwable cause) {
		alert(message);
		if ( logDebug() == true ) {
			debug(message, cause);
		}
	}	
/* Critical */
	public void critical(String message) {
		log(LogLevel.CRITICAL, message);
	}
	
	public void critical(Throwable cause) {
		if ( isEnabledFor(LogLevel.DEBUG) == true ) {
			log(LogLevel.CRITICAL, null, cause);
		}
	}	
	
	public void critical(String message, Throwable cause) {
		critical(message);
		if ( logDebug() == true ) {
			debug(message, cause);
		}
	}
				
/* Error */
	public void error(String message) {
		log(Priority.ERROR, message);
	}
	
	public void error(Throwable cause) {
		if ( isEnabledFor(LogLevel.DEBUG) == true ) {			
			log(Priority.ERROR, null, cause);
		}
	}	
				
	public void error(String message, Throwable cause) {
		error(message);
		if ( logDebug() == true ) {
			debug(message, cause);
		}
	}

/* Warning */
	public void warning(String message) {
		log(Priority.WARN, message);
	}
	
	public void warning(Throwable cause) {
		if ( isEnabledFor(LogLevel.DEBUG) == true ) {			
			log(Priority.WARN, null, cause);
		}
	}	
	
	public void warning(String message, Throwable cause) {
		warning(message);
		if ( logDebug() == true ) {
			debug(message, cause);
		}
	}
	
/* Notice */
	public void notice(String message) {
		log(LogLevel.NOTICE, message);
	}
	
	public void notice(Throwable cause) {
		if ( isEnabledFor(LogLevel.DEBUG) == true ) {
			log(LogLevel.NOTICE, null, cause);		
		}
	}	
	
	public void notice(String message, Throwable cause) {
		notice(message);
		if ( logDebug() == true ) {
			debug(message, cause);
		}
	}		
	
/* Information */	
	public void information(String message) {
		log(Priority.INFO, message);
	}
	
	/**
	 * No information(String, Throwable) overload exists; callers use debug for the trace.
	 */
	public void information(Throwable cause) {
		if ( isEnabledFor(LogLevel.DEBUG) == true ) {			
			log(Priority.INFO, null, cause);
		}
	}	
				
/* Debug */
	public void debug(String message) {
		log(Priority.DEBUG, message);
	}
	
	public void debug(Throwable cause) {
		// No pre-check here; the category's own DEBUG filter decides.
		log(Priority.DEBUG, null, cause);
	}	
	
	public void debug(String message, Throwable ex) {
		 log(Priority.DEBUG, message, ex);
	}
	
/*
 * Log primitive methods
 */
	private boolean isEnabledFor(Priority level) {
		// A NullPointerException is taken to mean "not enabled", so every log* check returns false
		// then.
		try {
			return category.isEnabledFor(level);
		} catch ( NullPointerException e ) {
			return false;
		}
	}
	
	private void log(Priority p, String message) {
		try {
			// Any NullPointerException is swallowed and the message is dropped.
			category.log(p, message);
		} catch ( NullPointerException e ) {
		}		
	}
	
	private void log(Priority p, String message, Throwable t) {
		try {
			category.log(p, message, t);
		} catch ( NullPointerException e ) {
		}
	}
}
