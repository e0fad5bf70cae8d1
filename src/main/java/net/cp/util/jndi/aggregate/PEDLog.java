/*
 * Adapts the application's Log to the net.cp.util.ped.PEDLog interface, so that log messages from
 * the PED library go to the same log as the rest of this package. Each method hands its call
 * straight to the wrapped Log, and getPEDLog gives new adapters for other classes or names.
 */
package net.cp.util.jndi.aggregate;

import net.cp.util.log.Log;

public class PEDLog implements net.cp.util.ped.PEDLog {
    
    private Log log;
    
    public PEDLog() {
        this(Log.getInstance(PEDLog.class));
    }
    
    /**
     * Used by getPEDLog to wrap a Log for another class or name, while the public constructor
     * wraps the Log for this class.
     */
    private PEDLog(Log log) {
        this.log = log;
    }
    
    public void debug(String message) {
        log.debug(message);
    }

    public void error(String message) {
        log.error(message);
    }

    public void information(String message) {
        log.information(message);
    }

    public boolean logDebug() {
        return log.logDebug();
    }

    public boolean logError() {
        return log.logError();
    }

    public boolean logInformation() {
        return log.logInformation();
    }

    public boolean logWarning() {
        return log.logWarning();
    }

    public void warning(String message) {
        log.warning(message);
    }

    public void debug(String message, Throwable throwable) {
        log.debug(message, throwable);
    }

    public net.cp.util.ped.PEDLog getPEDLog(Class clazz) {
        return new PEDLog(Log.getInstance(clazz));
    }

    public net.cp.util.ped.PEDLog getPEDLog(String name) {
        return new PEDLog(Log.getInstance(name));
    }

}
