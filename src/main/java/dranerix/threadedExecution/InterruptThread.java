/*
 * Acts as a timer for a ProcessorExecutor: it waits up to the given milliseconds, then, unless
 * cancelled, wakes the executor's thread that waits on it.
 */
package dranerix.threadedExecution;

public class InterruptThread implements Runnable{

	
	long timeToInterrupt = -1;
	
	ProcessorExecutor objectToInterrupt = null; 
	
	boolean shallInterrupt = true;

	
	public InterruptThread(ProcessorExecutor objectToInterrupt, long timeToInterrupt, boolean shallInterrupt) {
	    this.objectToInterrupt = objectToInterrupt;
	    this.timeToInterrupt = timeToInterrupt;
	    this.shallInterrupt = shallInterrupt;
	}
	
	public void run(){
		try {
			synchronized (this) {
				wait(timeToInterrupt);
			}
		} catch (InterruptedException e) {
		}
		
		// Calling setShallInterrupt(false) and then notify on this object ends the wait early and
		// skips the wake-up.
		if (shallInterrupt){
			objectToInterrupt.setInterrupt(false);
			synchronized (objectToInterrupt) {
				objectToInterrupt.notify();
			}
		}
	};
	
	public void setShallInterrupt(boolean shallInterrupt) {
	    this.shallInterrupt = shallInterrupt;
	}
}
