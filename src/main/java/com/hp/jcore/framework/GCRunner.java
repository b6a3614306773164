package com.hp.jcore.framework;

import com.hp.jcore.util.ObjectQueue;

/**
 * Runs garbage collection requests on its own daemon thread.
 */
public class GCRunner implements Runnable {

	private volatile boolean m_bStop;

	private ObjectQueue m_queue = new ObjectQueue();

	public GCRunner() {
		m_bStop = false;
		Thread t = new Thread(this, "JCoreGCRunner");
		t.setDaemon(true);
		t.start();
	}

	public synchronized void postGCRequest(Object o) {
		m_queue.postObject(o);
	}
	
	public synchronized void stop() {
		m_bStop = true;
		m_queue.postObject(null);
	}
	
	public void run() {
		Object o = null;
		while(!m_bStop) {
			o = m_queue.waitForObject();
			// touch the object so that it is "used" and cannot be optimised
			// away before the collection.
			if(o != null) {
				synchronized (o) {
					System.out.print("");
				}
			}
			System.gc();
		}
	}
}
