package net.cp.util.distlocks;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class RequestQueue implements Serializable {
	
	/**
	 * Created with the queue, so an entry made by a lookup alone reads as empty.
	 */
	private List requests = new LinkedList();
	
	void add(LockRequest request) {
		requests.add(request);
	}
	boolean remove(LockRequest request) {
		return requests.remove(request);
	}
	boolean isNext(LockRequest request) {
		// Compares by identity. The earliest added request still queued is next.
		return (requests.get(0) ==  request);
	}
	Iterator iterator() {
		return requests.iterator();
	}
	boolean isEmpty() {
		return requests.isEmpty();
	}
}
