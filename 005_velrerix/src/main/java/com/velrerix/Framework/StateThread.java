package com.velrerix.Framework;

/**
 * Thread with abstract methods to support a state machine
 */
public abstract class StateThread extends Thread {

	/**
	 * Thread's State (6 is idle)
	 */
	byte state = 6;
	
	/**
	 * Constructor
	 */
	public StateThread(){
		super();
	}

	/**
	 * Notifies a new state of the thread
	 * @param newState the requested state
	 * @return whether the state was changed
	 */
	protected synchronized boolean setState(byte newState) {
		// Accepted moves: 0 to 1, 1 or 2 to 4 or 5, and 2 to 3. Any other request, including one
		// to the current state, leaves the state as is and returns false.
		if ((newState == 5 && (state == 1 || state == 2)) ||
				(newState == 4 && (state == 1 || state == 2)) ||
				(newState == 3 && state == 2) ||
				(newState == 1 && state == 0)) {
			state = newState;
			return true;
		}
		return false;
	}
	
	/**
	 * Prepares the thread to be run and wakes it up if it is waiting
	 * @return whether the thread was idle
	 */
	public synchronized boolean prepare() {
		// Only an idle thread can be prepared, and setState can move 0 only on to 1.
		if (state == 6) {
			state = 0;
			notifyAll();
			return true;
		}
		return false;
	}
	
	public abstract void run();
	/**
	 * Asks the working job to stop
	 * @return whether a job was working
	 */
	public synchronized boolean requestAbort() {
		if (state == 1) {
			state = 2;
			return true;
		}
		return false;
	}
	
	/**
	 * Consumes the last state and reduces it to idle
	 * @return the consumed state, or -1 if the thread has not ended
	 */
	public synchronized byte consumeState() {
		byte returnState = -1;
		// End states 3, 4 and 5 can be read only once, because reading one returns the thread to 6
		// so prepare can start it again.
		if ((state == 4) || (state == 3) ||
			(state == 5) ) {
			returnState = state;
			state = 6;
		} 	
		return returnState;
	}
	
	/**
	 * Checks if the working job was asked to stop
	 * @return whether the job was asked to stop
	 */
	public synchronized boolean isAbortRequested() {
		return state == 2;
	}
	
	/**
	 * Cancels the job 
	 * @return whether the job was cancelled
	 */
	public synchronized boolean cancel() {
		// This succeeds only from state 2, so a job must be asked to stop before it can be
		// cancelled.
		return setState((byte) 3);
	}
	
	/**
	 * Checks if a job is working
	 * @return whether a job is working
	 */
	public synchronized boolean isWorking() {
		return state == 1;
	}
	
    /**
     * Checks if the job is idle
     */
    public synchronized boolean isIdle() {
    	return state == 6;
    }
    
    /**
     * Waits while the thread is idle until it is prepared
     */
    protected synchronized void awaitIdle() throws Exception {
    	if (state == 6) 
    		wait();
    }

}
