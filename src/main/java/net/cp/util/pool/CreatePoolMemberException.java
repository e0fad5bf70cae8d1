package net.cp.util.pool;

/**
 * The <code>CreatePoolMemberException</code> type represents an exception that
 * occurs when the factory method used to create a pool member does not succeed.
 * 
 * @see PoolingFactory
 *  
 */
public class CreatePoolMemberException extends PoolException {

	/**
	 * Constructs a new <code>CreatePoolMemberException</code>.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link #getMessage()} method.
	 */
	public CreatePoolMemberException(String message) {
		// Passes the message to PoolException unchanged. This type adds no state, so callers
		// distinguish a failed member creation from other pool failures only by its class.
		super(message); 
	}

	/**
	 * Constructs a new <code>CreatePoolMemberException</code>.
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
	public CreatePoolMemberException(String message, Throwable cause) {
		// Keeps both message and cause, so the failure from the factory method stays visible in
		// the stack trace.
		super(message, cause); 
	}

	/**
	 * Constructs a new <code>CreatePoolMemberException</code>.
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <code>null</code> value is
	 *            permitted, and indicates that the cause is
	 *            nonexistent or unknown.)
	 */
	public CreatePoolMemberException(Throwable cause) {
		// Only the cause is supplied, so the message is whatever the superclass derives from it.
		super(cause); 
	}

}
