/*
 * Runs one node of a strategy tree against a map of numbered dependency pair problems and records
 * results in a shared OutputTreeElement tree. A node naming a processor runs each pending problem
 * in its own SingleProcessorExecutor thread with an equal share of the node's time. A node without
 * a processor runs its children one after another in nested ProcessorExecutor threads, passing the
 * remaining problems on, while an InterruptThread caps its total time. Every wait is on this
 * object and each finished executor notifies its starter, so a parent wakes as soon as a child
 * ends.
 */
package dranerix.threadedExecution;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.impl.DSFactory;
import dranerix.dpProcessor.DPProcessor;
import dranerix.logic.dp.BackwardsNarrowingProcessor;
import dranerix.logic.dp.DPProcessorRegistry;
import dranerix.logic.dp.ForwardNarrowingProcessor;
import dranerix.output.OutputTreeElement;
import dranerix.strategy.StrategyTreeNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProcessorExecutor implements Runnable{

	//the current node being processed
	private StrategyTreeNode node = null;
	
	//all dependency pair problems which 
	//are part of the current search tree
	private Map<Integer, DependencyPairProblem> pendingProblems = new HashMap<Integer, DependencyPairProblem>();
	
	//the current overview over the problems (already computed and processor applications)
	private OutputTreeElement allProblems = null;
	
	private DPProcessorRegistry processorRegistry = null;

	
	/**
	 * Object whose monitor is notified when run finishes; a parent executor passes itself, so its
	 * timed wait ends early.
	 */
	private Object threadStarter = null;
	
	//all subthreads which have been started
	//the ProcessorExecutor are also stored in the set
	private Map<Thread, Object> subThreads = null; 
	
	/**
	 * Checked between child runs; once true, no further child or cycle starts and a child's
	 * results are no longer adopted.
	 */
	private boolean interrupt = false;
	
	/**
	 * Top-level form: the single problem gets id 1, matching the root OutputTreeElement created
	 * with id 1.
	 */
	public ProcessorExecutor(StrategyTreeNode node, DependencyPairProblem problem, Object threadStarter, DPProcessorRegistry processorRegistry){
		this.node = node;
		pendingProblems = new HashMap<Integer, DependencyPairProblem>();
		pendingProblems.put(1, problem);
		this.threadStarter = threadStarter;
		this.allProblems = new OutputTreeElement(1);
		this.processorRegistry= processorRegistry;
		this.subThreads = Collections.synchronizedMap(new HashMap<Thread, Object>());
	}
	
	/**
	 * Used for child executors: the map and tree are stored as given, so the child starts from the
	 * parent's current state.
	 */
	public ProcessorExecutor(StrategyTreeNode node, Map<Integer, DependencyPairProblem> problems, OutputTreeElement allProblems, Object threadStarter, DPProcessorRegistry processorRegistry){
		this.node = node;
		this.pendingProblems = problems;
		this.threadStarter = threadStarter;
		this.allProblems = allProblems;
		subThreads = Collections.synchronizedMap(new HashMap<Thread, Object>());	
		this.processorRegistry = processorRegistry;
	}
	
	@Override
	public synchronized void run() {
		this.subThreads.clear();
		// A non-empty processor name makes this a leaf node; otherwise the node only arranges its
		// children.
		if (node.getProcessor() != null && !node.getProcessor().equals("")){
			DPProcessor proc = null;
			Map<Integer, DependencyPairProblem> newProblems = new HashMap<Integer, DependencyPairProblem>();
			 
			// Problems are run one at a time; newProblems collects what remains and replaces
			// pendingProblems at the end, so problems solved here drop out.
			for (Integer probId: pendingProblems.keySet()){
				OutputTreeElement probOutputNode = allProblems.getProblemById(probId);
				DependencyPairProblem problem = pendingProblems.get(probId);
				proc = processorRegistry.getProcessorByName(node.getProcessor());
				// A provisional "(timeout)" entry is recorded first; it is replaced below once a
				// problem that has dependency pairs gets a result.
				probOutputNode.getUnsuccessfullProcessors().add(node.getProcessor() + " (timeout)");
				SingleProcessorExecutor spe = new SingleProcessorExecutor(proc, problem, this);
				Thread speThread = new Thread(spe);
				subThreads.put(speThread, spe);
				probOutputNode.setStartTime(System.currentTimeMillis());
				try {
					speThread.start();
					synchronized (this) {
						// Each problem gets an equal share of the node's time, e.g. 6000 ms over 3
						// problems gives 2000 ms each; the wait ends early when the worker
						// notifies this object. A quotient of 0 makes wait block until that
						// notify.
						long waitTime = node.getTime() / pendingProblems.size();
						this.wait(waitTime);
					}
				} catch (InterruptedException e) {}
				probOutputNode.setEndTime(System.currentTimeMillis());
				// The worker is stopped and its processor resources freed whether it finished or
				// timed out, before its results are read.
				killSubprocess(speThread, spe);
				subThreads.remove(speThread);
				Set<DependencyPairProblem> calculatedProblems = spe.getResultingProblems();
				
				// A problem with no dependency pairs is not put into newProblems, so it leaves the
				// pending set.
				if (!problem.getDependencyPairs().isEmpty()){
					// No result, no output, or a single result equal to the input means no
					// progress; a security exception is still logged as the successful processor
					// so its warning text reaches the output.
					if (calculatedProblems == null 
							|| spe.getProcessorOutput() == null
							|| (calculatedProblems.size() == 1 && calculatedProblems.iterator().next().equals(problem))){
						if (spe.isSecurityException()){
							probOutputNode.getUnsuccessfullProcessors().remove(probOutputNode.getUnsuccessfullProcessors().size() -1);
							probOutputNode.setSuccessfullProcessor(node.getProcessor());
							probOutputNode.setSuccessfullProcessorOutput(spe.getProcessorOutput());
						}else{
						    	//problem not solved
							probOutputNode.getUnsuccessfullProcessors().remove(probOutputNode.getUnsuccessfullProcessors().size() -1);
							// Example: a start time of 1000 and an end time of 1350 record the
							// processor name followed by "(350ms)".
							probOutputNode.getUnsuccessfullProcessors().add(node.getProcessor() + " (" + (probOutputNode.getEndTime() - probOutputNode.getStartTime()) + "ms)");
						}
					
					}else{
						probOutputNode.getUnsuccessfullProcessors().remove(probOutputNode.getUnsuccessfullProcessors().size() -1);
						probOutputNode.setSuccessfullProcessor(node.getProcessor());
						probOutputNode.setSuccessfullProcessorOutput(spe.getProcessorOutput());
					}
					
					// An unchanged problem keeps its id; otherwise its results get fresh ids or,
					// if all of them are empty, the input is marked solved.
					if (!spe.isSecurityException()
							&& (calculatedProblems == null
							|| (calculatedProblems.size() == 1 && calculatedProblems.iterator().next().equals(problem)))
							){
						newProblems.put(probId, problem);
					}else{						
						// New ids continue above the largest id in the whole tree, e.g. a maximum
						// of 4 gives children 5, 6 and so on; problemId only advances for results
						// that still have dependency pairs.
						int problemId = 1;
						if (probOutputNode != null){
							problemId = allProblems.getMaximalProblemId() +1;
						}
						boolean problemSolved = true;
						for (DependencyPairProblem calculatedProblem: calculatedProblems){
							if (!calculatedProblem.getDependencyPairs().isEmpty()){
								problemSolved = false;
								// A single problem without output keeps the input's id, and so does
								// the only pending problem when it came back as a single problem
								// equal to the input; no child tree entry is added then.
								if ((spe.getProcessorOutput() == null && calculatedProblems.size() == 1)
										|| (calculatedProblems.size() == 1 && pendingProblems.size() == 1 && calculatedProblems.iterator().next().equals(pendingProblems.values().iterator().next()))
									){
									newProblems.put(probId, calculatedProblem);
								}else{
									OutputTreeElement newOutput = new OutputTreeElement(problemId);
									if (probOutputNode != null){
										probOutputNode.getChildren().add(newOutput);
									}
									newProblems.put(problemId, calculatedProblem);
								}
								problemId ++;
							}
						}
						// Every result had empty dependency pairs, so the input's own pairs are
						// emptied to show it solved.
						if (problemSolved){
							pendingProblems.get(probId).getDependencyPairs().clear();
						}
					}
				}
			}
			pendingProblems = newProblems;
		}else{
			//start an interrupting thread: it waits the timeout time and then interrupts
		    //this thread. This does only happen when the current node is not abandoned in
		    //prior and interrupts directly
			InterruptThread interruptTask = new InterruptThread(this, node.getTime(), true);
			Thread interruptTaskThread = new Thread(interruptTask);
			interruptTaskThread.start();
			// Registered so stopSubThreads also stops the timer.
			subThreads.put(interruptTaskThread, interruptTask);
			if (node.getChildren() != null){
				//call execute method on child nodes
				if (! node.isRunChildrenInParallel()){
					//not in parallel: call children consecutively
					boolean endConsecutiveLoop = false;
					// Children run in order; each child is repeated up to its cycle count, and
					// each cycle starts from the problems the previous cycle left.
					for (int i=0; i < node.getChildren().size() && !interrupt && !endConsecutiveLoop; i++){
						StrategyTreeNode childNode = node.getChildren().get(i);
						for (int j=0; j < childNode.getCycles(); j++){
							// checkProbs holds copies made before the child runs, so the
							// comparison below is not affected by a child changing the shared
							// problem objects.
							Map<Integer, DependencyPairProblem> checkProbs = new HashMap<Integer, DependencyPairProblem>();
							for (Integer probId: pendingProblems.keySet()){
								checkProbs.put(probId, DSFactory.createDependencyPairProblem(pendingProblems.get(probId)));
							}
							if (interrupt){
								endConsecutiveLoop = true;
								break;
							}
							// The child receives this executor as its starter, so its final notify
							// ends the wait below before the child's time runs out.
							ProcessorExecutor executor = new ProcessorExecutor(childNode, pendingProblems, allProblems, this, processorRegistry);
							Thread executorThread = new Thread(executor);
							Map<Integer, DependencyPairProblem> newProblems = new HashMap<Integer, DependencyPairProblem>();
							subThreads.put(executorThread, executor);
							try {
								executorThread.start();
								wait(childNode.getTime());
							} catch (InterruptedException e) {}
							killSubprocess(executorThread, executor);
							subThreads.remove(executorThread);
							// A null map from the child keeps the current problems.
							Map<Integer, DependencyPairProblem> calculatedProblems =  executor.getPendingProblems();
							if (calculatedProblems != null){
								newProblems.putAll(calculatedProblems);
							}else{
								newProblems = pendingProblems;
							}
							// After an interrupt the child's results are not adopted, and the loop
							// guards stop further cycles and children.
							if (!interrupt){
								pendingProblems = newProblems;
								allProblems = executor.getAllProblems();
							}
							// Unchanged means the same ids mapped to equal problems; any added,
							// removed or altered problem counts as a change.
							boolean noChange = true;
							if (pendingProblems.size() == checkProbs.size()){
								check: for (Integer probId: pendingProblems.keySet()){
									if ((!checkProbs.keySet().contains(probId)) || (!checkProbs.get(probId).equals(pendingProblems.get(probId)))){
										noChange = false;
										break check;
									}
								}
							}else{
								noChange = false;
							}
							//stop cycling this child once a run changed nothing
							if (noChange){
								break;
							}else{
								// The two static counters grow with each cycle that changed
								// something and are reset to zero once this node's children are
								// done.
								ForwardNarrowingProcessor.counter ++;
								BackwardsNarrowingProcessor.counter ++;
							}
						}
					}
					ForwardNarrowingProcessor.counter = 0;
					BackwardsNarrowingProcessor.counter = 0;
				}else{
					//in parallel mode: try each child on a copy of the state and
					//restore the state if the child decided nothing
					boolean endConsecutiveLoop = false;
					for (int i = 0; i < node.getChildren().size() && !interrupt && !endConsecutiveLoop; i++){
						StrategyTreeNode childNode = node.getChildren().get(i);
						// Snapshot of the tree and deep copies of the problems, restored if this
						// child neither solves everything nor finds a looping pair.
						OutputTreeElement originalAllProblems = new OutputTreeElement(allProblems);
						Map<Integer, DependencyPairProblem> originalPendingProblems = new HashMap<Integer, DependencyPairProblem>();
						for (Integer pendingProb: pendingProblems.keySet()){
							originalPendingProblems.put(pendingProb, DSFactory.createDependencyPairProblem(pendingProblems.get(pendingProb)));
						}
						for (int j = 0; j < childNode.getCycles(); j++){
							Map<Integer, DependencyPairProblem> checkProbs = new HashMap<Integer, DependencyPairProblem>();
							for (Integer probId: pendingProblems.keySet()){
								checkProbs.put(probId, DSFactory.createDependencyPairProblem(pendingProblems.get(probId)));
							}
							if (interrupt){
								endConsecutiveLoop = true;
								break;
							}
							ProcessorExecutor executor = new ProcessorExecutor(childNode, pendingProblems, allProblems, this, processorRegistry);
							Thread executorThread = new Thread(executor);
							Map<Integer, DependencyPairProblem> newProblems = new HashMap<Integer, DependencyPairProblem>();
							subThreads.put(executorThread, executor);
							try {
								executorThread.start();
								wait(childNode.getTime());
							} catch (InterruptedException e) {} 
							killSubprocess(executorThread, executor);
							subThreads.remove(executorThread);
							Map<Integer, DependencyPairProblem> calculatedProblems =  executor.getPendingProblems();
							if (calculatedProblems != null){
								newProblems.putAll(calculatedProblems);
							}else{
								newProblems = pendingProblems;
							}
							if (!interrupt){
								pendingProblems = newProblems;
								allProblems = executor.getAllProblems();
							}
							boolean noChange = true;
							if (pendingProblems.size() == checkProbs.size()){
								check: for (Integer probId: pendingProblems.keySet()){
									if ((!checkProbs.keySet().contains(probId)) || (!checkProbs.get(probId).equals(pendingProblems.get(probId)))){
										noChange = false;
										break check;
									}
								}
							}else{
								noChange = false;
							}
							//stop cycling this child once a run changed nothing
							if (noChange){
								break;
							}else{
								ForwardNarrowingProcessor.counter ++;
								BackwardsNarrowingProcessor.counter ++;
							}
						}
						if (endConsecutiveLoop){
							break;
						}
						//if no termination 
						//or no non-termination found
						//then search for next child
						boolean isTerminating = true;
						for (DependencyPairProblem prob: pendingProblems.values()){
							if (!prob.getDependencyPairs().isEmpty()){
								isTerminating = false;
							}
						}
						// Non-terminating when any dependency pair has identical left and right
						// sides.
						boolean isNonTerminating = false;
						for (DependencyPairProblem prob: pendingProblems.values()){
							for (Rule r: prob.getDependencyPairs()){
								if (r.getRhs().equals(r.getLhs()))
									isNonTerminating = true;
							}
						}
						// With neither outcome the child's effects are undone and the next child
						// starts from the snapshot; either outcome ends the loop with this child's
						// results kept.
						if (!isTerminating && !isNonTerminating){
							allProblems = originalAllProblems;
							pendingProblems = originalPendingProblems;
						}else{
							endConsecutiveLoop = true;
						}
					}
					ForwardNarrowingProcessor.counter = 0;
					BackwardsNarrowingProcessor.counter = 0;
				}
			}
			// Cancels the timer: with the flag false its wake-up is skipped, and the notify ends
			// its wait early so it does not linger.
			interruptTask.setShallInterrupt(false);
			synchronized (interruptTask) {
				interruptTask.notify();
			}
		}
		// Reached on every path, so a starter in a timed wait resumes as soon as this node is
		// done.
		synchronized (this.threadStarter) {
			this.threadStarter.notify();
		}
		
	}

	
	/**
	 * Stops the whole thread tree below this executor: nested executors first stop their own
	 * subthreads, then each thread is stopped and workers free their processor. Iterating a
	 * synchronized map's key set needs the lock on the map itself.
	 */
	public void stopSubThreads(){
		if (this.subThreads != null){
			synchronized (this.subThreads) {
				for (Thread t: subThreads.keySet()){
					synchronized (t) {
						if (this.subThreads.get(t) instanceof ProcessorExecutor){
							((ProcessorExecutor)subThreads.get(t)).stopSubThreads();
						}
						try{
							t.stop();
						}catch (Throwable e) {
						}
						if (this.subThreads.get(t) instanceof SingleProcessorExecutor){
							((SingleProcessorExecutor)subThreads.get(t)).freeResources();
						}
					}
				}
			}
		}
	}
	
	
	public void setInterrupt(boolean interrupt) {
		this.interrupt = interrupt;
	}
	
	
	/**
	 * Holds the remaining problems once run has returned; a parent reads this after its child ends
	 * or times out.
	 */
	public Map<Integer, DependencyPairProblem> getPendingProblems() {
		return pendingProblems;
	}

	public void setPendingProblems(Map<Integer, DependencyPairProblem> pendingProblems) {
		this.pendingProblems = pendingProblems;
	}

	public OutputTreeElement getAllProblems() {
		return allProblems;
	}

	public void setAllProblems(OutputTreeElement allProblems) {
		this.allProblems = allProblems;
	}
	
	
	/**
	 * Overloads chosen by the argument's declared type: executors stop their subthreads, workers
	 * free their processor, then the thread itself is stopped.
	 */
	private void killSubprocess(Thread t, ProcessorExecutor r){
		r.stopSubThreads();
		try{
			t.stop();
		}catch (UnsupportedOperationException e) {
		}
	}

	private void killSubprocess(Thread t, SingleProcessorExecutor r){
		r.freeResources();
		try{
			t.stop();
		}catch (UnsupportedOperationException e) {
		}
	}
	
	/**
	 * Membership test that also handles null: a null o matches any null element, any other o is
	 * compared with equals; an empty collection gives false.
	 */
	public static boolean contains(Collection<?> col, Object o) {
	    Iterator<?> e = col.iterator();
	    if (o==null) {
	    Object element;
	       do {
	            if (!e.hasNext()) return false;
	            element=e.next();
	        } while (element!=null);
	       return true;
	    } else
	        while (e.hasNext())
	            if (o.equals(e.next())) return true;
	    return false;
	}
	
	
}
