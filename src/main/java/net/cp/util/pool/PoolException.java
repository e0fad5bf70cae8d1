/*
 * Checked exception at the root of the pool package's errors, extended by PoolTimeoutException.
 * Its message and cause go straight to Exception.
 */
package net.cp.util.pool;

/**
 * Base checked exception of the net.cp.util.pool package.
 */
public class PoolException extends Exception
{
    public PoolException(String message)
    {
        super(message);
    }

    public PoolException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PoolException(Throwable cause)
    {
        super(cause);
    }
}
