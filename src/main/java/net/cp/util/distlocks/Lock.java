package net.cp.util.distlocks;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;

import net.cp.util.log.Log;

/**
 A token representing a lock on a particular resource. These tokens should only ever be created
 by a LockManager; they are unique.

 @see LockManager#lock(String,net.cp.util.distlocks.Lock.Type,boolean)
 @see LockManager#release(Lock)
*/
public final class Lock implements Serializable
{
    static final long serialVersionUID = -4026024329404420309L;

    /**
     Type-safe enum class for lock types.
    */
    public static final class Type
    implements Serializable
    {
        static final long serialVersionUID = -8654296689291646934L;

        private final String name;

        private Type(String nm)
        {
            name = nm;
        }

        public String toString()
        {
            return name;
        }

        /**
         * Deserialization hands back the shared READ or WRITE constant, so types can still be
         * compared with ==, as LockManager.isGrantable does.
         */
        public Object readResolve()
        throws java.io.ObjectStreamException
        {
            if(name.equals(READ_TYPE_NAME))
                return Lock.READ;
            else if(name.equals(WRITE_TYPE_NAME))
                return Lock.WRITE;
            else
                // I don't think we should get here, but if we did...
                return this;
        }
    }

    private static final Log log = Log.getInstance(Lock.class);
    /** Seeded differently in each JVM, so tokens made on different hosts differ. */
    private static final Random tokens = new SecureRandom();
    private static final String READ_TYPE_NAME = "READ";
    private static final String WRITE_TYPE_NAME = "WRITE";

    public static final Type READ = new Type(READ_TYPE_NAME);
    public static final Type WRITE = new Type(WRITE_TYPE_NAME);

    /**
     * Package-private so LockClient and LockData can read the routing key directly.
     */
    final String resourceID;
    final Type type;
    private final int hash;

    Lock(String resourceID,Type type)
    {
        this.resourceID = resourceID;
        this.type = type;
        // A random token is taken once here and serialized with the lock, so a copy sent over RMI
        // still equals the lock it came from.
        hash = tokens.nextInt();
    }

    // ----------------------------------------------------------------------
    // Introspection
    // ----------------------------------------------------------------------
    public boolean equals(Object object)
    {
        if(null == object)
            return false;
        if(!(object instanceof Lock))
            return false;
        Lock other = (Lock)object;
        // Equality rests on the token and the resource; the type is not compared.
        return other.hash == hash && other.resourceID.equals(resourceID);
    }
    /**
     Returns the random token taken once, when the lock
     was created.
    */
    public int hashCode()
    {
        return hash;
    }
}
