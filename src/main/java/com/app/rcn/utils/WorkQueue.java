/*
 * Runs submitted Runnables on a fixed pool of 20 background threads, shared through one lazily
 * created instance. execute appends to a LinkedList and notifies its monitor. Each PoolWorker
 * waits on that monitor while the list is empty, removes the head and runs it outside the lock, so
 * tasks start in submission order. Workers loop forever and are never stopped.
 */
package com.app.rcn.utils;

import java.util.LinkedList;

public class WorkQueue {
    private final LinkedList<Runnable> queue;
    private static WorkQueue workQueue;
	
	// gives singleton instance of WorkQueue object
	public static WorkQueue getInstance() {
		if (workQueue == null) {
		    workQueue = new WorkQueue(20);
		}
		return workQueue;
	}
	
    private WorkQueue(int count) {
        queue = new LinkedList<Runnable>();
        PoolWorker[] workers = new PoolWorker[count];
        for (int i=0; i<count; i++) {
            workers[i] = new PoolWorker();
            workers[i].start();
        }
    }

    public void execute(Runnable r) {
        synchronized (queue) {
            queue.addLast(r);
            // notify wakes one waiting worker, which is enough because one task was added.
            queue.notify();
        }
    }

    private class PoolWorker extends Thread {
        public void run() {
            Runnable r;
            while (true) {
                synchronized (queue) {
                    while (queue.isEmpty()) {
                        try
                        {
                            queue.wait();
                        }
                        catch (InterruptedException e)
                        {
                        	// An interrupt is printed and the worker goes back to waiting.
                        	e.printStackTrace();
                        }
                    }
                    r = queue.removeFirst();
                }
                try {
                    r.run();
                }
                catch (RuntimeException e) {
                	// A RuntimeException from a task is reported, and the worker carries on with
                	// the next task.
                	Utils.reportException(e);
                }
            }
        }
    }
}
