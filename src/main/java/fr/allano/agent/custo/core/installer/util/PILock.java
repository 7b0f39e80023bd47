package fr.allano.agent.custo.core.installer.util;

/**
 * Hands one install result from the callback thread to the waiting thread.
 */
public final class PILock {

	// TODO : make sure this lock still cross VM while maintaining asynchronous
	// install

	private boolean result;
	private boolean unlocked;

	public synchronized void unlock(final boolean result) {
		this.result = result;
		this.unlocked = true;
		this.notify();
	}

	/**
	 * Waits at most 3 min, and not at all when unlock already ran. On timeout it returns the stored
	 * result, false if unlock never ran.
	 */
	public synchronized boolean getResult() throws InterruptedException {
		// Wait up to 3 min
		if (!this.unlocked) this.wait(180000);
		return this.result;
	}
}
