package net.cp.util.pool;

/**
 * The <code>CheckoutInterruptedException</code> type represents an exception that
 * occurs if a pool thread was interrupted while waiting for an available
 * member. 
 * 
 * @see PoolingFactory
 *  
 */
public class CheckoutInterruptedException extends RuntimeException {

	/**
	 * Constructs a new <code>CheckoutInterruptedException</code>.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link #getMessage()} method.
	 */
	public CheckoutInterruptedException(String message) {
		// Unlike the other pool exceptions, this extends RuntimeException. It is unchecked, so
		// methods that throw it need not declare it and callers are not forced to catch it.
		super(message); 
	}

	/**
	 * Constructs a new <code>CheckoutInterruptedException</code>.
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
	public CheckoutInterruptedException(String message, Throwable cause) {
		// Keeps both message and cause, typically the InterruptedException that ended the wait.
		super(message, cause); 
	}

	/**
	 * Constructs a new <code>CheckoutInterruptedException</code>.
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <code>null</code> value is
	 *            permitted, and indicates that the cause is
	 *            nonexistent or unknown.)
	 */
	public CheckoutInterruptedException(Throwable cause) {
		// Only the cause is supplied, so the message is whatever RuntimeException derives from it.
		super(cause); 
	}

}
