package net.cp.util.distlocks;

/**
 This exception is thrown when, during a lock request with
 time-blocking active, the requested lock is not granted within
 the maximum configured window.

 @see LockManager#lock(String,Lock.Type,boolean)
*/
public class LockTimeoutException extends RuntimeException
{
    /**
     * Package-private constructor.
    */
    LockTimeoutException(String resourceID)
    {
        // Callers pass the full timeout message here, not just a resource ID.
        super(resourceID);
    }
}
