/*
 * A tree node keyed by an int problem id. It records the one processor that succeeded on the
 * problem, with that processor's output elements and its start and end times, plus the processors
 * that failed, and it holds child nodes. Recursive methods find a node by id, count nodes, take
 * the largest id, push an end time down the tree and pretty-print it. Equality and hashing use
 * only the id, so two nodes with the same id but different contents are equal.
 */
package dranerix.output;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OutputTreeElement {
	/**
	 * Used as the node's identity by equals, hashCode and getProblemById.
	 */
	private int problem = 0;
	private String successfullProcessor = null;
	private List<String> unsuccessfullProcessors = new ArrayList<String>();
	private List<OutputTreeElement> children = new ArrayList<OutputTreeElement>();
	/**
	 * -1 marks a time that has not been set; propagateEndTime relies on this sentinel for endTime.
	 */
	private long startTime = -1;
	private long endTime = -1;
	private List<OutputElement> successfullProcessorOutput = null;

 	public OutputTreeElement(int problem){
		this.problem = problem;
	}

	/**
	 * Copies child nodes recursively and copies the failed-processor list, but the successful
	 * processor's output list is the same list object as the source's. startTime and endTime are
	 * not copied and stay -1. If the source has no children, the empty list from the field
	 * initializer stays in place.
	 */
	public OutputTreeElement(OutputTreeElement output) {
		this.problem = output.getProblem();
		this.successfullProcessor = output.getSuccessfullProcessor(); // String immutable
		this.successfullProcessorOutput = output.getSuccessfullProcessorOutput();
		this.unsuccessfullProcessors = new ArrayList<String>(output.unsuccessfullProcessors);  // String immutable
		if(output.getChildren() != null){
			this.children = new ArrayList<OutputTreeElement>();
			for(OutputTreeElement child : output.getChildren())
				this.children.add(new OutputTreeElement(child));
		}
	}

	/**
	 * @return the problem
	 */
	public int getProblem() {
		return problem;
	}

	/**
	 * @param problem the problem to set
	 */
	public void setProblem(int problem) {
		this.problem = problem;
	}

	/**
	 * @return the successfullProcessor
	 */
	public String getSuccessfullProcessor() {
		return successfullProcessor;
	}

	/**
	 * @param successfullProcessor the successfullProcessor to set
	 */
	public void setSuccessfullProcessor(String successfullProcessor) {
		this.successfullProcessor = successfullProcessor;
	}

	/**
	 * @return the unsuccessfullProcessors
	 */
	public List<String> getUnsuccessfullProcessors() {
		return unsuccessfullProcessors;
	}

	/**
	 * @param unsuccessfullProcessors the unsuccessfullProcessors to set
	 */
	public void setUnsuccessfullProcessors(List<String> unsuccessfullProcessors) {
		this.unsuccessfullProcessors = unsuccessfullProcessors;
	}

	/**
	 * @return the children
	 */
	public List<OutputTreeElement> getChildren() {
		return children;
	}

	/**
	 * @param children the children to set
	 */
	public void setChildren(List<OutputTreeElement> children) {
		this.children = children;
	}

	/**
	 * @return the successfullProcessorOutput
	 */
	public List<OutputElement> getSuccessfullProcessorOutput() {
		return successfullProcessorOutput;
	}

	/**
	 * @param successfullProcessorOutput the successfullProcessorOutput to set
	 */
	public void setSuccessfullProcessorOutput(
			List<OutputElement> successfullProcessorOutput) {
		this.successfullProcessorOutput = successfullProcessorOutput;
	}

	/**
	 * Largest id anywhere in this subtree; a leaf returns its own id.
	 */
	public int getMaximalProblemId(){
		int maximalProblemId = problem;
		if(children != null && children.size() > 0){
			for(OutputTreeElement child : children){
				int childMaxProbId = child.getMaximalProblemId();
				if(childMaxProbId > maximalProblemId)
					maximalProblemId = childMaxProbId;
			}
			return maximalProblemId;
		}else{
			return maximalProblemId;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Built only from problem, which keeps it consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + problem;
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OutputTreeElement other = (OutputTreeElement) obj;
		if (problem != other.problem)
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		return this.toString("");
	}

	/**
	 * Pretty prints a tree of the OutputTreeElements
	 * @param prefix
	 * @return
	 */
	public String toString(String prefix){

		StringBuffer buffer = new StringBuffer();
		buffer.append(prefix+"{");
		buffer.append(problem);
		buffer.append(", ");
		if(successfullProcessor != null){
			buffer.append(successfullProcessor);
			buffer.append(" ("+(endTime-startTime)+"ms)");
		}else{
			buffer.append("fail");
		}
		buffer.append(", ");
		buffer.append(unsuccessfullProcessors.toString());
		buffer.append("}");
		for(Iterator<OutputTreeElement> iterator = children.iterator(); iterator.hasNext();){
			buffer.append("\n");
			buffer.append(iterator.next().toString("  "+prefix));
		}
		return buffer.toString();
	}

	/**
	 * Depth-first search in pre-order that returns the first node with the id, or null when no
	 * node in the subtree has it.
	 */
	public OutputTreeElement getProblemById(int id){
		if (id == this.problem)
			return this;
		else{
			OutputTreeElement prob = null;
			if(children != null){
				for(Iterator<OutputTreeElement> it = children.iterator(); it.hasNext(); ){
					OutputTreeElement child =  it.next();
					prob = child.getProblemById(id);
					if (prob != null)
						return prob;
				}
			}
			return prob;

		}
	}

	/**
	 * Counts every node in the subtree, this one included; children must be non-null.
	 */
	public int size() {
		int size =  0;
		for(OutputTreeElement child : children)
			size += child.size();
		return size+1;
	}

	public long getStartTime(){
		return this.startTime;
	}

	public void setStartTime(long startTime){
		this.startTime = startTime;
	}

	public long getEndTime(){
		return this.endTime;
	}

	public void setEndTime(long endTime){
		this.endTime = endTime;
	}

	/**
	 * Fills in the end time only on nodes still at the -1 sentinel, but keeps recursing through
	 * all children, so already finished nodes keep their own times.
	 */
	public void propagateEndTime(long newEndTime) {
		if(this.endTime == -1)
			this.endTime = newEndTime;
		if(this.children != null)
			for(OutputTreeElement e : this.children)
				e.propagateEndTime(newEndTime);
	}
}
