package net.cp.util.pool;

/**
 * The <code>CheckinNonpoolMemberException</code> type represents an exception that
 * occurs when a member is returned to a pool to which it does not belong.
 * 
 * @see PoolingFactory
 *  
 */
public class CheckinNonpoolMemberException extends PoolException {

	/**
	 * Constructs a new <code>CheckinNonpoolMemberException</code>.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link #getMessage()} method.
	 */
	public CheckinNonpoolMemberException(String message) {
		// Passes the message to PoolException unchanged. This type adds no state of its own, so it
		// differs from other pool failures only by its class, which callers can catch separately.
		super(message); 
	}

	/**
	 * Constructs a new <code>CheckinNonpoolMemberException</code>.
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
	public CheckinNonpoolMemberException(String message, Throwable cause) {
		// Keeps both message and cause, so a wrapped failure stays visible in the stack trace.
		super(message, cause); 
	}

	/**
	 * Constructs a new <code>CheckinNonpoolMemberException</code>.
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <code>null</code> value is
	 *            permitted, and indicates that the cause is
	 *            nonexistent or unknown.)
	 */
	public CheckinNonpoolMemberException(Throwable cause) {
		// Only the cause is supplied, so the message is whatever the superclass derives from it.
		super(cause); 
	}

}
