package ice.iblite;

import java.util.Vector;

/**
 * A first in, first out queue of objects. It is not synchronized; callers
 * that share a queue between threads lock around it themselves.
 */
class Queue {
    private Vector elements = new Vector();	// oldest element first

    /**
     * Add an element at the end of the queue.
     */
    void push(Object obj) {
	elements.addElement(obj);
    }

    /**
     * Remove and return the oldest element; the queue must not be empty.
     */
    Object pop() {
	Object obj = elements.elementAt(0);
	elements.removeElementAt(0);
	return obj;
    }

    /**
     * Is the queue empty?
     */
    boolean isEmpty() {
	return elements.isEmpty();
    }
}
