package net.cp.util.ped;

/**
 * The exception that is thrown by the PED and other methods of the framework
 * from which additional exceptions are caught.
 */
public class PEDException extends Exception {
	/**
	 * Empty contructor.
	 */
	public PEDException() {
		// Message and cause are null; the cause can still be set once with initCause.
		super();
	}

	/**
	 * Constructs a new pedexception with the specified detail message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public PEDException(String message) {
		super(message);
	}

	/**
	 * Constructs a new pedexception with the specified detail message and
	 * nested <code>Throwable</code>.
	 * 
	 * @param message
	 *            The detail message.
	 * @param cause
	 *            The nested <code>Throwable</code>.
	 */
	public PEDException(String message, Throwable cause) {
		// The cause is fixed here, so a later initCause throws IllegalStateException.
		super(message, cause);
	}

	/**
	 * Constructs a new pedexception with a nested <code>Throwable</code>.
	 * 
	 * @param cause
	 *            The nested <code>Throwable</code>.
	 */
	public PEDException(Throwable cause) {
		// The detail message becomes cause.toString(), or null when cause is null.
		super(cause);
	}
}
