package pl.obrodex.ariadna.event;

import java.util.Vector;

/**
 * The queue is a simple FIFO buffer for any type objects.
 */
public class Queue {

	Vector v = new Vector();

	public synchronized boolean isEmpty() {
		return v.isEmpty();
	}

	public synchronized void add(Object o) {
		v.addElement(o);
	}

	/**
	 * Returns the oldest element, or null when empty instead of throwing.
	 */
	public synchronized Object remove() {
		if (v.size() > 0) {
			Object o = v.elementAt(0);
			v.removeElementAt(0);
			return o;
		}
		return null;
	}

	public synchronized void clear() {
		v.removeAllElements();
	}

}
