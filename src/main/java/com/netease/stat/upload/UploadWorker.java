/*
 * Runs StatUploadTask objects one at a time, in the order offered, on its own thread. It waits on
 * the queue when the queue is empty and pauses 200 ms after each pass. shutdown clears running and
 * wakes the thread so the loop can end.
 */
package com.netease.stat.upload;

import java.util.Vector;

class UploadWorker extends Thread {
	
	Vector queue = new Vector();
	final StatUploadTask owner;
	StatUploadTask current;
	boolean running = true;
	
	public UploadWorker(StatUploadTask pOwner) {
		owner = pOwner;
	}
	
	public StatUploadTask take() {
		synchronized (queue) {
			if (queue.size() == 0) {
				try {
					queue.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Null when woken with nothing queued, by shutdown or an interrupt.
			return queue.size() > 0 ? (StatUploadTask) queue.remove(0) : null;
		}
	}
	
	public void offer(StatUploadTask pTask) {
		synchronized (queue) {
			queue.add(pTask);
			queue.notify();
		}
	}
	
	public void shutdown() {
		running = false;
		
		synchronized (queue) {
			queue.notify();
		}
	}
	
	@Override
	public void run() {
		while (running) {
			current = take();
			if (current != null) {
				current.execute();
			}
		
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	} 
}
