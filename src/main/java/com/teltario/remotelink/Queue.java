package com.teltario.remotelink;

import java.util.LinkedList;

/**
 * Every method locks on the instance, so producer and consumer threads can share one queue.
 */
public class Queue {
	private LinkedList list = new LinkedList();
	/** Creates a new instance of Queue */
	public Queue() {
	}

	public synchronized boolean isEmpty() {
		if (list.size() == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public synchronized int size() {
		return list.size();
	}

	public synchronized void enqueue(Object item) {
		list.add(item);
	}

	/**
	 * Throws if the queue is empty; call isEmpty first.
	 */
	public synchronized Object dequeue() {
		Object item = list.get(0);
		list.remove(0);
		return item;
	}

	/* Function to clears elements in Queue*/
	public synchronized void emptyQueue() {
		list.clear();
	}

	/* Function to get the element at index */
	public synchronized Object get(int index) {
		Object item = list.get(index);
		return item;
	}
	
	/* Function to remove the element at index */
	public synchronized void remove(int index) {
		list.remove(index);
	}
	
	/* Function to get the second element in Queue */
	public synchronized Object peek() {
		return list.get(1);
	}
}
