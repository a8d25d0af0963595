/*
 * Worker thread that takes HTTP requests one at a time from the dispatcher's shared queue and runs
 * each through RequestDispatcher.performRequest. It waits on the dispatcher's lock while the queue
 * is empty and stops once the dispatcher is no longer running.
 */
package com.tencent.mbox;

final class QueueWorker extends Thread {
	/**
	 * Cleared before each request. It is volatile so a change made on another thread is seen here.
	 */
	volatile boolean aborted;
	private RequestDispatcher dispatcher;
	
	QueueWorker(RequestDispatcher dispatcher) {
		this.dispatcher = dispatcher;
		aborted = false;
	}
	
	@Override
	public void run() {
		do {
			if(!RequestDispatcher.isRunning(dispatcher)) {
				break;
			}
			HttpRequest request;
			synchronized(RequestDispatcher.getLock(dispatcher)) {
				if(RequestDispatcher.getQueue(dispatcher).size() == 0) {
					try {
						RequestDispatcher.getLock(dispatcher).wait();
					} catch(InterruptedException interruptedexception) {
					}
					if(!RequestDispatcher.isRunning(dispatcher)) {
						break;
					} else {
						continue;
					}
				}
				request = (HttpRequest)RequestDispatcher.getQueue(dispatcher).firstElement();
				// 普通优先级线程推迟处理重试请求
				if(this.getPriority() == Thread.NORM_PRIORITY && request.getRetryCount() == 1) {
					try {
						Thread.sleep(400L);
					} catch(InterruptedException interruptedexception1) {
					}
					// The request is left in the queue and the loop starts over from the running
					// check.
					continue;
				}
				RequestDispatcher.getQueue(dispatcher).removeElement(request);
			}
			try {
				// A 100 ms pause, taken after the lock is released, before each request runs.
				Thread.sleep(100L);
			} catch(InterruptedException interruptedexception2) {
			}
			aborted = false;
			RequestDispatcher.performRequest(dispatcher, request, this, false);
		} while(true);
	}
}
