/*
 * Defines log4j levels beyond the standard set and toLevel methods that match their names or ints
 * first. Anything else goes to log4j's own Level.toLevel.
 */
package net.cp.util.log;

import org.apache.log4j.Level;

/* Additional log levels on top of the log4j standard ones.
 * DISABLE is the same as OFF; EMERGENCY, ALERT and CRITICAL sit just
 * below it, and NOTICE sits just above INFO.
 */ 
public class LogLevel extends Level {
    
	private static final String DISABLE_STRING			= "DISABLE";
	private static final String EMERGENCY_STRING		= "EMERGENCY";
	private static final String ALERT_STRING			= "ALERT";
	private static final String CRITICAL_STRING		 	= "CRITICAL";
	private static final String NOTICE_STRING			= "NOTICE";
	
	public final static int DISABLE_INT    	= Level.OFF_INT;
	/**
	 * One below OFF_INT, which is Integer.MAX_VALUE; ALERT and CRITICAL follow at two and three
	 * below, all above FATAL.
	 */
	public final static int EMERGENCY_INT 	= 2147483646;
	public final static int ALERT_INT		= 2147483645;
	public final static int CRITICAL_INT 	= 2147483644;
	/**
	 * With INFO at 20000, NOTICE is 20001, just above INFO and below WARN.
	 */
	public final static int NOTICE_INT     	= Level.INFO.toInt()  		+ 1;
    	
	/**
	 * An alias for Level.OFF, not a new instance.
	 */
	public final static Level DISABLE = Level.OFF;
	public final static Level EMERGENCY = new LogLevel(EMERGENCY_INT, EMERGENCY_STRING, 0);
	public final static Level ALERT = new LogLevel(ALERT_INT, ALERT_STRING, 0);
	public final static Level CRITICAL = new LogLevel(CRITICAL_INT, CRITICAL_STRING, 0);
	public final static Level NOTICE = new LogLevel(NOTICE_INT, NOTICE_STRING, 0);

    protected LogLevel(int level, String levelStr, int syslogEquivalent) {
        super(level,levelStr,syslogEquivalent);           
    }

	public static Level toLevel(String value) {
	    // With a null default, an unknown name returns null.
	    return toLevel(value, null);
	}
	
	public static Level toLevel(String value, Level def) {
	    if (value != null) {
			// Matching ignores case, so "notice" yields NOTICE.
			if ( value.equalsIgnoreCase(DISABLE_STRING) ) {
				return DISABLE;
			} else if ( value.equalsIgnoreCase(EMERGENCY_STRING) ) {
				return EMERGENCY;
			} else if ( value.equalsIgnoreCase(ALERT_STRING) ) {
				return ALERT;
			} else if ( value.equalsIgnoreCase(CRITICAL_STRING) ) {
				return CRITICAL;
			} else if ( value.equalsIgnoreCase(NOTICE_STRING) ) {
				return NOTICE;
			}
	    }

	    // Null and unmatched names fall through; log4j returns def when it finds no match.
	    return Level.toLevel(value, def);
	}
	
	public static Level toLevel(int level) {
	    return toLevel(level, null);
	}
	
	/**
	 * DISABLE_INT is not tested because it equals OFF_INT, which Level.toLevel already maps to
	 * OFF.
	 */
	public static Level toLevel(int level, Level def) {
		if ( level == EMERGENCY_INT ) {
			return EMERGENCY;		
		} else if ( level == ALERT_INT ) {
			return ALERT;		
		} else if ( level == CRITICAL_INT ) {
			return CRITICAL;		
		} else if ( level == NOTICE_INT ) {
			return NOTICE;
		}
	  return Level.toLevel(level, def);
	}
}
