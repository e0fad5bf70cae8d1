package net.cp.util.ped;

/**
 * The interface that either a user or entry logger must implement in PED to log
 * user data.
 * 
 * PEDLoggers (either internal to PED and user classes that implement the
 * PEDLog interface), have different interfaces depending on the severity of the
 * issue that is being logged.
 */
public interface PEDLog {
	  /**
	   * Each logX query tells whether the matching method would write, so building a message can
	   * be skipped when it would not.
	   */
	  public boolean logError();
	  
	  public void error(String message);

	  public boolean logWarning();
	  
	  public void warning(String message);

	  public boolean logInformation();
	   
	  public void information(String message);

	  public boolean logDebug();
	   
	  public void debug(String message);
	 
	  public void debug(String message, Throwable ex);

	  /**
	   * Returns a logger for another class or category name.
	   */
	  public PEDLog getPEDLog(Class c);

	  public PEDLog getPEDLog(String categoryName);	   
	}
