package net.cp.util.distlocks;

/**
 Defines the three basic factors involved in applying locks
 to a resource:
 <ol>
 <li>A lock represents access to a <i>kind</i> of resource
 (read or write)</li>
 <li>The resource must be identifiable by processes wanting
 a lock on it.</li>
 <li>No instance exist (or more specifically, no two instances
 representing the same resource can exist or remote execution
 remains completely transparent: resources must be static quite like a
 globally-unique static singleton mutex).</li>
 </ol>
 The first factor is given by {@link Lock.Type}, the second is described
 here by {@link #getLockableID()}. The third is generally enforced by an
 implementation of this interface.
*/
public interface Lockable
{
    /**
     * Gets the identifier for this specific resource.
     * Any two resources with the same ID are considered
     * the same resource (globally unique).
     * This term is used by classes charged with resolving locks
     * to associate one lock with another.
     *
     * @return The globally-unique identifer for this resource.
    */
    String getLockableID();
}
