// Stand-in for the maker's common library: only the members the plug-in calls.
package com.tallarix.common.connection.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A first-in first-out queue whose readers wait for entries. Every method holds the queue's own
 * monitor, and a waiting get releases it, so a caller may hold the monitor around a get while
 * other threads put.
 */
public class BlockingQueueImpl<T> implements Iterable<T> {

	private final LinkedList<T> items = new LinkedList<T>();

	public synchronized void put(T item) {
		items.addLast(item);
		notifyAll();
	}

	public synchronized void putFirst(T item) {
		items.addFirst(item);
		notifyAll();
	}

	/** Removes and returns the head, waiting until there is one. */
	public synchronized T get() throws InterruptedException {
		while (items.isEmpty()) {
			wait();
		}
		return items.removeFirst();
	}

	/** Removes and returns the head, waiting at most millis; null when the time runs out. */
	public synchronized T get(int millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (items.isEmpty()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
		return items.removeFirst();
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized void clear() {
		items.clear();
	}

	/** The caller holds the queue's monitor while it iterates. */
	@Override
	public synchronized Iterator<T> iterator() {
		return items.iterator();
	}
}
