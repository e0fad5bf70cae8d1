package net.cp.util.ped;

/**
 * Exception thrown if an entry from PED could not be found.
 */
public class PEDEntryNotExistsException extends PEDException {
	/**
	 * Empty contructor.
	 */
	public PEDEntryNotExistsException() {
		// A subclass of PEDException, so catching PEDException also catches this.
		super();
	}

	/**
	 * Constructs a new pedentrynotexistsexception with the specified detail
	 * message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public PEDEntryNotExistsException(String message) {
		super(message);
	}

	/**
	 * Constructs a new pedentrynotexistsexception with the specified detail
	 * message and nested <code>Throwable</code>.
	 * 
	 * @param message
	 *            The detail message.
	 * @param cause
	 *            The nested <code>Throwable</code>.
	 */
	public PEDEntryNotExistsException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a new pedentrynotexistsexception with the nested
	 * <code>Throwable</code>.
	 * 
	 * @param cause
	 *            The nested <code>Throwable</code>.
	 */
	public PEDEntryNotExistsException(Throwable cause) {
		// The detail message becomes cause.toString(), or null when cause is null.
		super(cause);
	}
}
