package net.cp.util.distlocks;

/**
 This exception is thrown when a Lock cannot be
 immediately granted due to a conflict with an
 existing lock.

 @see LockManager#lock(String,Lock.Type,boolean)
*/
public class AlreadyLockedException extends RuntimeException
{
    /**
     * Package-private constructor.
    */
    AlreadyLockedException(String resourceID)
    {
        // The resource ID becomes the exception message, so it names the contested resource.
        super(resourceID);
    }
}
