/*
 * Stands in for java.lang.Thread so the launcher can track program threads. Every constructor adds
 * the thread to the shared Threads vector, and run removes it once a non-null runnable returns.
 * Any throwable from the runnable is reported through the launcher.
 */
package lib;

import java.util.Vector;

import maya.MayaLauncher;

public class Thread extends java.lang.Thread {
	public Runnable runnable;
	public boolean started;
	public static final Vector Threads = new Vector(50);

	private void register(Runnable r) {
		runnable = r;
		started = false;
		Threads.addElement(this);
	}
	
	/**
	 * Later calls do nothing, so starting twice does not throw the way java.lang.Thread would.
	 */
	public void start() {
		if(!started) {
			super.start();
			started = true;
		}
	}

	public void run() {
		if (runnable != null) {
			try {
				runnable.run();
			} catch (Throwable e) {
				MayaLauncher.showError(e);
			}
			Threads.removeElement(this);
		}
	}

	public Thread(Runnable r) {
		register(r);
	}

	public Thread() {
		register(this);
	}

	public Thread(Runnable r, String name) {
		super(name);
		register(r);
	}

	public static Thread currentThread() {
		java.lang.Thread current = java.lang.Thread.currentThread();
		if(current instanceof Thread) {
			return (Thread)current;
		} else {
			// the wrapper is never started, so it is not kept among the threads
			Thread wrapper = new Thread(current);
			Threads.removeElement(wrapper);
			return wrapper;
		}
	}

	public Thread(String name) {
		super(name);
		register(this);
	}
}
