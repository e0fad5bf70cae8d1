package net.cp.util.pool;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * The <code>PoolMember</code> expansion of <code>WeakReference</code> is used to represent
 * and protect pool members. Once a <code>PoolMember</code> is created, it can be
 * checked out or checked in. While checked out, the pool holds no strong
 * reference to the member object, only the weak reference.
 * <p>
 * Once the referent is garbage collected and this reference is enqueued, the
 * <code>PoolMember</code> itself is still available, with its referent cleared.
 * 
 * @see PoolingFactory
 *  
 */
 // package level visibility - not public
class PoolMember extends WeakReference {
	
	/**
	 * Shared across all pools. Each new PoolMember takes the next number, 0, 1, 2 and so on, in
	 * creation order.
	 */
	private static int MEMBER_COUNTER = 0;
	private Object member = null;
	private int hash = 0;
	private String ownerName = null;
	/**
	 * Long.MIN_VALUE marks a member that is not checked out.
	 */
	private long outTimeMillis = Long.MIN_VALUE;
	private int memberNumber = MEMBER_COUNTER++;

	/**
	 * Create a PoolMember instance that owns a weak reference to the supplied
	 * object.
	 * 
	 * @param member
	 *            the member that this type must manage.
	 * @param queue
	 *            the <code>ReferenceQueue</code> to which the underlying weak reference
	 *            will enqueue itself when garbage collected.
	 */
	PoolMember(Object member, ReferenceQueue queue) {
		super(member, queue);
		this.member = member;
		// The hash is captured now, while the referent is certain to be reachable. hashCode then
		// stays the same after checkout or after the referent is cleared.
		this.hash = this.member.hashCode();
	}

	/**
	 * Obtain the incremental member number
	 */
	int getMemberNumber() {
		return this.memberNumber;
	}
	
	/**
	 * Get the name of the thread that checked this member out
	 * 
	 * @return the owner name or null if not checked out
	 */
	String getOwnerName() {
		return this.ownerName;
	}
	
	/**
	 * Check out the wrapped object.
	 * 
	 * @return the object being encapsulated
	 * @throws IllegalStateException
	 *             if this method is called erroneously, i.e. while the object
	 *             is checked out (that is, the object is already checked out).
	 */
	Object checkoutPoolMember() throws IllegalStateException {
		if (this.member == null)
			throw new IllegalStateException("Member is already checked out.");
		Object obj = this.member;
		// Dropping the strong reference leaves only the weak one. A checked-out object the caller
		// loses can then be collected and enqueued.
		this.member = null;
		this.ownerName = Thread.currentThread().getName();
		this.outTimeMillis = System.currentTimeMillis();
		return obj;
	}

	/**
	 * Obtain the time that this object was checked out. This is just the system time
	 * in milliseconds
	 */
	long getOutTimeMillis() {
		return this.outTimeMillis;
	}
	
	/**
	 * Check the specified object back into this type. If this method is called
	 * erroneously, i.e. while this type is not checked out, the method fails.
	 * 
	 * @param obj
	 *            the object
	 * @throws IllegalStateException
	 *             if the object is not the member wrapped by this type
	 * @throws ExcessiveCheckinException
	 *             if a check-in has previously succeeded for this object before
	 *             it was checked out again
	 * @throws CheckinNonpoolMemberException
	 * 			   if the member is not in our weak reference.
	 */
	void checkinPoolMember(Object obj) throws IllegalStateException, ExcessiveCheckinException, CheckinNonpoolMemberException {
		// check-in is allowed only while checked out
		if (this.member == null) {
			// A cleared referent means the object was collected or the reference cleared, so
			// nothing can be returned to this member.
			if(this.get()==null) {
				throw new CheckinNonpoolMemberException(
				"Attempt to checkin [" + obj + "] which is not a pool member.");
			}
			// Compares by identity, not equals, so only the exact object handed out is accepted.
			if( this.get() != obj )
	    		throw new IllegalStateException( "Attempt to checkin wrong member" );
			this.member = obj;
			this.ownerName = null;
			this.outTimeMillis = Long.MIN_VALUE;
		}
		else {
			// A non-null member means this member is already checked in. Returning the same object
			// again is an excessive check-in; any other object is the wrong member.
			if( this.member == obj )
	    	   	throw new ExcessiveCheckinException( "Attempt to checkin [" + this.member + "] which is already checked in." );
	    	else
		    	throw new IllegalStateException( "Attempt to checkin wrong member" );
		}
	}

	/**
	 * Obtain the hashCode value for the member.
	 * @return the hash code of the wrapped object.
	 */
	public int hashCode() {
		return this.hash;
	}
	
	/**
	 * Represent the wrapped object type within this weak reference
	 */
	public String toString() {
		// For example "java.lang.StringBuffer 3", or "Cleared pool member 3" once the referent is
		// gone.
		Object obj = this.get();
		if(obj != null) {
			return obj.getClass().getName()+" "+memberNumber;
		}
		return "Cleared pool member "+memberNumber;
	}
}
