package net.cp.util.distlocks;

/**
 * This exception is thrown if an RMI error occurs.
 *
 * @see java.rmi.RemoteException
*/
public class RemoteLockingException extends RuntimeException
{
    /**
     * The actual exception which originated.
    */
    public final Exception nested;
    /**
     * Creates RemoteLockingException with the specified
     * exception indicating the origin.
     *
     * @param nested exception which originated this exception.
    */
    public RemoteLockingException(Exception nested)
    {
        // The nested exception's message is copied into this one, so nested must not be null here.
        super("RMI failure in distributed lock manager: " + nested.getMessage());
        this.nested = nested;
    }
    /**
     * Creates RemoteLockingException with the specified
     * message. Used mainly for internal failures of
     * the locking process.
     * <pre>Message: <code>msg</code></pre>
     *
     * @param msg message indicating the originating error.
    */
    public RemoteLockingException(String msg)
    {
        super(msg);
        // Null marks a failure raised inside the locking code rather than one wrapping another
        // exception.
        nested = null;
    }
}
