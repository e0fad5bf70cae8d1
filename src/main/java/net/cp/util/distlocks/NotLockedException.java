package net.cp.util.distlocks;

/**
 This exception is thrown when a request to release
 a lock is made, but the indicated lock does not
 correspond to a currently-active lock.

 @see LockManager#release(Lock)
*/
public class NotLockedException extends RuntimeException
{
    NotLockedException(String resourceID)
    {
        // The resource ID of the lock that could not be released becomes the message.
        super(resourceID);
    }
}
