package net.cp.util.pool;

/**
 * The <code>ExcessiveCheckinException</code> type represents an exception that
 * occurs when a member is returned to a pool more times than it has been
 * checked out.
 * 
 * @see PoolingFactory
 *  
 */
public class ExcessiveCheckinException extends PoolException {

	/**
	 * Constructs a new <code>ExcessiveCheckinException</code>.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link #getMessage()} method.
	 */
	public ExcessiveCheckinException(String message) {
		// Passes the message to PoolException unchanged. This type adds no state and marks a
		// second check-in of a member already returned.
		super(message);
	}

	/**
	 * Constructs a new <code>ExcessiveCheckinException</code>.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link #getMessage()} method.
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <code>null</code> value is
	 *            permitted, and indicates that the cause is
	 *            nonexistent or unknown.)
	 */
	public ExcessiveCheckinException(String message, Throwable cause) {
		// Keeps both message and cause for wrapped failures.
		super(message, cause);
	}

	/**
	 * Constructs a new <code>ExcessiveCheckinException</code>.
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <code>null</code> value is
	 *            permitted, and indicates that the cause is
	 *            nonexistent or unknown.)
	 */
	public ExcessiveCheckinException(Throwable cause) {
		// Only the cause is supplied, so the message is whatever the superclass derives from it.
		super(cause);
	}

}
