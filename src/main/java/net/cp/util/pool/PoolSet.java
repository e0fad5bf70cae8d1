package net.cp.util.pool;

import java.util.Collection;
import java.util.HashSet;

/**
 * The <code>PoolSet</code> expansion of <code>HashSet</code> is used by the pool to represent
 * its membership.
 * @see PoolingFactory
 *  
 */
// package level visibility - not public
class PoolSet extends HashSet {

	/**
	 * Delegates to HashSet. This type adds no behaviour of its own.
	 */
	public PoolSet() {
		super();
	}
	
	/**
	 * Constructs a new set containing the elements in the specified collection.
     * The <tt>HashMap</tt> is created with default load factor (0.75) and an
     * initial capacity sufficient to contain the elements in the specified
     * collection.
	 * 
	 * @param c the collection whose elements are to be placed into this set.
	 * @throws NullPointerException if the specified collection is null.
 	 */
	public PoolSet(Collection c) {
		super( c );
	}

	/**
	 * Sizes the backing table up front. This avoids rehashing when the expected pool size is
	 * known.
	 */
	public PoolSet(int initialCapacity) {
		super(initialCapacity);
	}
	
	
	/**
	 * Same as above but with an explicit load factor, passed straight to HashSet.
	 */
	public PoolSet(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}
}
