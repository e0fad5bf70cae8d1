package net.cp.util.pool;

/**
 * Thrown when a timed checkout finds no free member before its time runs out.
 */
public class PoolTimeoutException extends PoolException {

	public PoolTimeoutException(String message) {
		super(message);
	}

}
