package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;

abstract class LoungeTask {
	static boolean debug;
	byte kind;
	int state, timer, count;
	boolean paused, closed;
	long lastTime;
	RequestQueue owner, parent, app;
	String name;
	String title;
	String label;
	NetworkManager network;
	/**
	 * The owner queue supplies the network connection. init runs in the constructor only when initNow is
	 * true, so subclasses must be ready for init to run before their own constructors finish.
	 */
	public LoungeTask(String taskName, byte taskKind, RequestQueue queue, boolean initNow) {
		paused = false;
		closed = false;
		kind = taskKind;
		name = taskName;
		network = queue.connection;
		owner = parent = app = queue;
		if (initNow)
			init();
	}

	abstract void init();

	abstract void run();

	abstract boolean isReady();

	static {
		debug = false;
	}
}
