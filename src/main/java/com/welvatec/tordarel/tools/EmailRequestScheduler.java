/*
 * Runs tasks on a fixed pool. The constructor starts the workers, schedule counts and queues a
 * task, and each worker takes a task from the blocking queue and runs it. The worker then lowers
 * pending under the scheduler's lock and wakes awaitAll.
 */
package com.welvatec.tordarel.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs scheduled work on a fixed set of daemon threads, at most concurrentLimit tasks at once.
 */
public class EmailRequestScheduler {

	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private final List<Thread> threads = new ArrayList<Thread>();
	private int pending;

	/**
	 * Starts concurrentLimit threads of the given priority (Thread.MIN_PRIORITY is 1).
	 */
	public EmailRequestScheduler(int concurrentLimit, int priority) {
		// At least one thread is started, even for a limit of zero or below.
		for (int i = 0; i < Math.max(1, concurrentLimit); i++) {
			Thread thread = new Thread(this::work, "EmailRequestScheduler-" + i);
			thread.setDaemon(true);
			thread.setPriority(priority);
			threads.add(thread);
			thread.start();
		}
	}

	public synchronized void schedule(Runnable task) {
		// pending is raised before the task is queued, so awaitAll cannot see zero while a
		// just-scheduled task is still waiting.
		pending++;
		queue.add(task);
	}

	/**
	 * Waits until every scheduled task has finished.
	 */
	public synchronized void awaitAll() throws InterruptedException {
		while (pending > 0)
			wait();
	}

	public List<Thread> getThreads() {
		return threads;
	}

	private void work() {
		try {
			while (true) {
				Runnable task = queue.take();
				try {
					task.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				} finally {
					synchronized (this) {
						pending--;
						notifyAll();
					}
				}
			}
		} catch (InterruptedException e) {
			// the node stops its child threads
		}
	}
}
