package lib;

import java.util.Vector;

import maya.MayaLauncher;

public class Thread extends java.lang.Thread {
	public Runnable runnable;
	public boolean end;
	public static final Vector Threads = new Vector(50);

	private void register(Runnable r) {
		runnable = r;
		end = false;
		Threads.addElement(this);
	}
	
	public void start() {
		if(!end) {
			super.start();
			end = true;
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

	public static Thread CurrentThread() {
		java.lang.Thread serv = java.lang.Thread.currentThread();
		if(serv instanceof Thread) {
			return (Thread)serv;
		} else {
			// the wrapper is never started, so it is not kept among the threads
			Thread wrapper = new Thread(serv);
			Threads.removeElement(wrapper);
			return wrapper;
		}
	}

	public Thread(String name) {
		super(name);
		register(this);
	}
}
