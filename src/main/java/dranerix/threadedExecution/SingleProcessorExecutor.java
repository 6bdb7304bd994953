/*
 * Runs one dependency pair processor on one problem in its own thread and keeps the resulting
 * problems and output for the starting executor to read. Whatever the outcome, it notifies the
 * starter object at the end so the starter's timed wait can end early.
 */
package dranerix.threadedExecution;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Strategy;
import dranerix.datastructures.impl.DSFactory;
import dranerix.dpProcessor.ContextSensitiveDpProcessor;
import dranerix.dpProcessor.DPProcessor;
import dranerix.output.OutputElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SingleProcessorExecutor implements Runnable{

	DPProcessor proc = null;
	
	DependencyPairProblem problem = null;
	
	Set<DependencyPairProblem> resultingProblems = null; 
	
	Object threadStarter = null;
	
	private boolean securityException = false;
	
	private List<OutputElement> processorOutput = null;
	
	public SingleProcessorExecutor(DPProcessor proc, DependencyPairProblem problem, Object threadStarter){
			this.proc = proc;
			this.problem = problem;
			this.threadStarter = threadStarter;
	}
	
	public synchronized void run() {
		Set<DependencyPairProblem> resProbs = null;
		//for context-sensitive strategies only context-sensitive processors
		//are run, all others are skipped
		if (problem.getRewriteSystem().getStrategy().getType() == Strategy.CONTEXTSENSITIVE
				&& !(proc instanceof ContextSensitiveDpProcessor)){
			// Skipped processors still notify, so the starter does not wait its full time;
			// resultingProblems stays null, which the starter treats as no progress.
			synchronized (this.threadStarter) {
				this.threadStarter.notify();	
			}
			return;
		}
		try {
			resProbs = this.proc.process(problem);
			this.proc.freeResources();
		} catch (Throwable e) {
			this.proc.freeResources();
			if (e instanceof SecurityException){
				resultingProblems = new HashSet<DependencyPairProblem>();
				resultingProblems.add(DSFactory.createDependencyPairProblem(problem));
				processorOutput = new ArrayList<OutputElement>();
				processorOutput.add(new OutputElement("Security Violation", "HEADLINE1"));
				processorOutput.add(new OutputElement("Execution of the processor " + proc.getClass().getSimpleName() + "produced a security exception: " 
						+e.getClass() + " with the follwing message: ", "PARAGRAPH"));
				processorOutput.add(new OutputElement(e.getMessage(), "PARAGRAPH"));
				processorOutput.add(new OutputElement("Please remove any code producing side effects from your dependency pair processor implementation (particularly any \"System.out.print()\", file system access, network connections etc.) to solve this issue.", "PARAGRAPH"));
				securityException = true;
			}
			synchronized (this.threadStarter) {
				this.threadStarter.notify();	
			}
			return;
		}
		// Results and output are stored only after process returns normally; getOutput is read
		// after freeResources was called.
		resultingProblems = resProbs;
		this.processorOutput  = this.proc.getOutput();		
		synchronized (this.threadStarter) {
			this.threadStarter.notify();	
		}
	}

	public Set<DependencyPairProblem> getResultingProblems() {
		return resultingProblems;
	}

	public List<OutputElement> getProcessorOutput() {
		return processorOutput;
	}
	
	/**
	 * Called by the starter when the worker is stopped or after it returns.
	 */
	public void freeResources(){
		if (this.proc != null){
			this.proc.freeResources();
		}
	}

	public boolean isSecurityException() {
		return securityException;
	}
	
}
