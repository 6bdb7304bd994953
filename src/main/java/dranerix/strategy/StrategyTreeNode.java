/*
 * Represents a strategy as a tree whose inner nodes are groups and whose leaves name a processor,
 * with every node carrying a time value and a cycle count. toString writes a node and its subtree
 * in a bracketed text form, and createStrategyTreeFromString reads that form back by recursion.
 * The parser splits children at commas that sit outside any bracket or parenthesis, which it finds
 * with getIndexOfOutermostCharacter. A node is a group exactly when its processor is the empty
 * string. createDefaultStrategy builds one fixed tree in code, and equals and hashCode compare
 * whole subtrees field by field.
 */
package dranerix.strategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StrategyTreeNode {

	/**
	 * Null for nodes built by the processor constructor. toString treats a null list and an empty
	 * one alike and writes no parentheses for either.
	 */
	private List<StrategyTreeNode> children = null;
	private long time = 0;
	/**
	 * Defaults to 1, which is also the value the parser keeps for a Root header, since that header
	 * carries no cycle count.
	 */
	private long cycles = 1;
	private boolean runChildrenInParallel = false;
	/**
	 * The empty string marks a group and toString switches on it, so any non-empty value makes the
	 * node a leaf and its children are not written.
	 */
	private String processor = "";
	
	public StrategyTreeNode (List<StrategyTreeNode> children, long cycles, boolean runChildrenInParallel, long time) {
		this.children = children;
		this.cycles = cycles;
		this.runChildrenInParallel = runChildrenInParallel;
		this.time = time;
	}
	
	/**
	 * Leaves runChildrenInParallel false and processor empty, so the node is a sequential group.
	 */
	public StrategyTreeNode (List<StrategyTreeNode> children, long cycles, long time) {
		this.children = children;
		this.cycles = cycles;
		this.time = time;
	}
	
	/**
	 * Leaves children null, so the node is a leaf with nothing below it.
	 */
	public StrategyTreeNode (long cycles, String processor, long time) {
		this.cycles = cycles;
		this.processor = processor;
		this.time = time;
	}

	public List<StrategyTreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<StrategyTreeNode> children) {
		this.children = children;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getCycles() {
		return cycles;
	}

	public void setCycles(long cycles) {
		this.cycles = cycles;
	}

	public boolean isRunChildrenInParallel() {
		return runChildrenInParallel;
	}

	public void setRunChildrenInParallel(boolean runChildrenInParallel) {
		this.runChildrenInParallel = runChildrenInParallel;
	}

	public String getProcessor() {
		return processor;
	}

	public void setProcessor(String processor) {
		this.processor = processor;
	}
	
	/**
	 * Accepts the text toString produces, a Root header of the form [Root,time], or a leaf of the
	 * form [processor,time,cycles]. A Root or Group header with no following parenthesis returns
	 * null, and that is how toString writes a group without children, so such a group drops out of
	 * its parent when the string is read back.
	 */
	public static StrategyTreeNode createStrategyTreeFromString(String code) throws Exception {
		
		StrategyTreeNode returnNode = null;
		
		if (code.startsWith("[Root") || code.startsWith("[Group")) {
		
			long time = 0;
			int cycles = 1;
			boolean parallel = false;
					
			if (code.startsWith("[Root")) {
				// "[Root," is six characters, so the time runs from index 6 to the first ']';
				// cycles stays 1 and parallel stays false.
				String timeString = code.substring(6, code.indexOf(']'));
				time = Long.parseLong(timeString);
			}
			else {
				// Header is either [Group,time,cycles] or [Group,time,cycles,parallel]
				int timeCycleSeparator = code.substring(7).indexOf(',');
				// "[Group," is seven characters, and timeCycleSeparator is relative to index 7;
				// for [Group,0,3,parallel] that comma sits at 1, so the time is "0".
				String timeString = code.substring(7, 7+timeCycleSeparator);
				time = Long.parseLong(timeString);
				
				// Both searches start just after the time comma. A comma found past the first ']'
				// belongs to the children, which is why a fourth field is read only when the comma
				// comes before the ']'.
				int cycleParallelSeparator1 = code.substring(8+timeCycleSeparator).indexOf(']');
				int cycleParallelSeparator2 = code.substring(8+timeCycleSeparator).indexOf(',');
				
				// In [Group,0,3,parallel], from index 9 the ']' is at 10 and the comma at 1, so
				// cycles is "3" and the fourth field runs from index 11 up to the ']' at 19. Any
				// fourth word other than "parallel" leaves parallel false.
				if (cycleParallelSeparator2 != -1 && cycleParallelSeparator1 >= cycleParallelSeparator2) {
					String cyclesString = code.substring(8+timeCycleSeparator, 8+timeCycleSeparator+code.substring(8+timeCycleSeparator).indexOf(','));
					// Parsed as an int, so a cycle count beyond the int range throws
					// NumberFormatException even though the field is a long.
					cycles = Integer.parseInt(cyclesString);
				
					String parallelString = code.substring(9+timeCycleSeparator+cycleParallelSeparator2, code.indexOf(']'));
					if (parallelString.equalsIgnoreCase("parallel")) {
						parallel = true;
					}
				}
				else {
					String cyclesString = code.substring(8+timeCycleSeparator, code.indexOf(']'));
					cycles = Integer.parseInt(cyclesString);
				}
			}
		
			int startOfChildren = code.indexOf("(");
			if (startOfChildren == -1) {
				return null;
			}
			// The search starts after the '(' so that it is not counted, and the matching ')' is
			// the first one found at depth zero. endOfChildren is relative to startOfChildren+1.
			int endOfChildren = getIndexOfOutermostCharacter(code.substring(startOfChildren+1), ')');
			if (endOfChildren == -1) {
				throw new Exception("Parenthesis error in strategy code string!");
			}
			
			// Holds only the text between the matching parentheses; anything after the closing ')'
			// is ignored.
			String childrenSubstring = code.substring(startOfChildren+1, startOfChildren+endOfChildren+1);
			
			List<Integer> separatorIndices = new ArrayList<Integer>();
			
			// Commas inside child headers sit at depth one because '[' counts as a bracket, so
			// only commas between siblings are found. Each index is stored relative to
			// childrenSubstring by adding the running offset.
			int separatorIndex = getIndexOfOutermostCharacter(childrenSubstring, ',');
			int offset = 0;
			while (separatorIndex != -1) {
				separatorIndices.add(offset+separatorIndex);
				//Continue searching right after the separator, thats why we add one
				offset = offset+separatorIndex+1;
				separatorIndex = getIndexOfOutermostCharacter(childrenSubstring.substring(offset), ',');
			}
			
			List<StrategyTreeNode> children = new ArrayList<StrategyTreeNode>();
			
			// Each piece runs from just after the previous separator up to the next one, and the
			// text after the last separator is parsed below, so n separators give n+1 pieces.
			int childOffset = 0;
			for (Integer separator: separatorIndices) {
				// toString puts each child on its own indented line, so the piece is trimmed.
				StrategyTreeNode child = createStrategyTreeFromString(childrenSubstring.substring(childOffset, separator).trim());
				// Childless groups come back null and are dropped here rather than kept as empty
				// nodes.
				if (child != null) {
					children.add(child);
				}
				childOffset = separator+1;
			}
			
			StrategyTreeNode lastChild = createStrategyTreeFromString(childrenSubstring.substring(childOffset, childrenSubstring.length()).trim());
			if (lastChild != null) {
				children.add(lastChild);
			}
			
			returnNode = new StrategyTreeNode(children, cycles, parallel, time);
			
			return returnNode;
			
		}
		else {
			// In a leaf the processor name runs up to the first comma, so a name that contains a
			// comma cannot be read back.
			String processor = "";
			long time = 0;
			int cycles = 1;

			int processorTimeSeparator = code.indexOf(',');
			processor = code.substring(1, processorTimeSeparator);
				
			// Turns the comma found in the remainder back into an absolute index. For
			// [DependencyGraph,0,1] the first comma is at 16 and the remainder "0,1]" has its
			// comma at 1, giving 18, so the time is "0" and cycles is "1".
			int timeCycleSeparator = processorTimeSeparator+code.substring(processorTimeSeparator+1).indexOf(',')+1;
			
			String timeString = code.substring(processorTimeSeparator+1, timeCycleSeparator);
			time = Long.parseLong(timeString);
			
			String cyclesString = code.substring(timeCycleSeparator+1, code.indexOf("]"));
			cycles = Integer.parseInt(cyclesString);
			
			returnNode = new StrategyTreeNode(cycles, processor, time);
			
			return returnNode;
		}
	}
	
	/**
	 * Returns the first index of c at nesting depth zero, where '(' and '[' open a level and ')'
	 * and ']' close one, or -1 if there is none. The match is tested before the depth is updated,
	 * so a closing character sought at depth zero is found as the one that closes the enclosing
	 * level. For "a(b,c),d" and ',' the result is 6.
	 */
	private static int getIndexOfOutermostCharacter(String s, char c) {

		char[] chars = s.toCharArray();
		int bracketCounter = 0;

		for (int i=0; i<chars.length; i++) {
			if (chars[i] == c && bracketCounter == 0) {
				return i;
			}
			if (chars[i] == '(' || chars[i] == '[') {
				bracketCounter++;
			}
			else if (chars[i] == ')' || chars[i] == ']') {
				bracketCounter--;
			}
		}
		return -1;
	}
	
	public static StrategyTreeNode createDefaultStrategy() {

		// This one node object is placed in several child lists, so a setter call on it changes
		// every position where it appears.
		StrategyTreeNode dpGraph = new StrategyTreeNode(1, "DependencyGraph", 0);
		StrategyTreeNode poly1 = new StrategyTreeNode(1,"PolynomialLinearRange4", 10000);
		StrategyTreeNode polyIUr = new StrategyTreeNode(1,"PolynomialLinearRange4iUR", 10000);
		StrategyTreeNode polyIUrNeg = new StrategyTreeNode(1,"PolynomialLinearRange8NegiUR", 30000);
		StrategyTreeNode redPairSat = new StrategyTreeNode(1,"ReductionPairSAT",0);
		StrategyTreeNode sizeChange = new StrategyTreeNode(1,"SizeChangePrinciple",0);
		
		StrategyTreeNode narrowF = new StrategyTreeNode(100000,"ForwardNarrowing",0);
		StrategyTreeNode narrowB = new StrategyTreeNode(100000,"BackwardsNarrowing",0);
		StrategyTreeNode stCrit = new StrategyTreeNode(1,"SubtermCriterion",0);

		List<StrategyTreeNode> narrowingList = new ArrayList<StrategyTreeNode>();
		narrowingList.add(narrowF);
		// Puts forward narrowing alone in a group with time 120000 and one cycle, which keeps that
		// time value apart from the instantiation and propagation steps that share the three-cycle
		// group built below.
		StrategyTreeNode narrowingTimeLimit = new StrategyTreeNode(narrowingList, 1, 120000);
		
		StrategyTreeNode instantiationBw = new StrategyTreeNode(1,"BackwardInstantiation",0);
		StrategyTreeNode instantiationFw = new StrategyTreeNode(1,"ForwardInstantiation",0);
		StrategyTreeNode propagation = new StrategyTreeNode(1,"Propagation",0);
		
		List<StrategyTreeNode> narrowingTimeList = new ArrayList<StrategyTreeNode>();
		narrowingTimeList.add(narrowingTimeLimit);
		narrowingTimeList.add(instantiationBw);
		narrowingTimeList.add(instantiationFw);
		narrowingTimeList.add(propagation);
		
		StrategyTreeNode narrowingGroup = new StrategyTreeNode(narrowingTimeList, 3, 0);
		

		List<StrategyTreeNode> bNarrowingList = new ArrayList<StrategyTreeNode>();
		bNarrowingList.add(narrowB);
		StrategyTreeNode narrowingBTimeLimit = new StrategyTreeNode(bNarrowingList, 1, 120000);
		
		StrategyTreeNode instantiation2Bw = new StrategyTreeNode(1,"BackwardInstantiation",0);
		StrategyTreeNode instantiation2Fw = new StrategyTreeNode(1,"ForwardInstantiation",0);
		StrategyTreeNode propagation2 = new StrategyTreeNode(1,"Propagation",0);
		
		List<StrategyTreeNode> narrowingBTimeList = new ArrayList<StrategyTreeNode>();
		narrowingBTimeList.add(narrowingBTimeLimit);
		narrowingBTimeList.add(instantiation2Bw);
		narrowingBTimeList.add(instantiation2Fw);
		narrowingBTimeList.add(propagation2);
		
		StrategyTreeNode narrowingBGroup = new StrategyTreeNode(narrowingBTimeList, 3, 0);
		
		List<StrategyTreeNode> bothNarrowingGroupsList = new ArrayList<StrategyTreeNode>();
		bothNarrowingGroupsList.add(narrowingGroup);
		bothNarrowingGroupsList.add(narrowingBGroup);
		// The only node built with runChildrenInParallel set, so toString writes ",parallel" for
		// it, and both narrowing groups appear as its children.
		StrategyTreeNode bothNarrowingGroups = new StrategyTreeNode(bothNarrowingGroupsList, 1, true, 0);
		

		List<StrategyTreeNode> satPolyList = new ArrayList<StrategyTreeNode>();
		satPolyList.add(polyIUr);
		satPolyList.add(dpGraph);
		List<StrategyTreeNode> satPolyStandardList = new ArrayList<StrategyTreeNode>();
		satPolyStandardList.add(poly1);
		satPolyStandardList.add(dpGraph);
		StrategyTreeNode satPolyStandardGroup = new StrategyTreeNode(satPolyStandardList, 10, 0);
		List<StrategyTreeNode> satPolyNegList = new ArrayList<StrategyTreeNode>();
		satPolyNegList.add(polyIUrNeg);
		satPolyNegList.add(dpGraph);
		StrategyTreeNode satPolyNegGroup = new StrategyTreeNode(satPolyNegList, 10, 0);
		
		StrategyTreeNode satPolyGroup = new StrategyTreeNode(satPolyList, 10, 0);
		
		List<StrategyTreeNode> satRedList = new ArrayList<StrategyTreeNode>();
		satRedList.add(redPairSat);
		satRedList.add(dpGraph);
		StrategyTreeNode satRedGroup = new StrategyTreeNode(satRedList, 10, 0);

		List<StrategyTreeNode> subtermList = new ArrayList<StrategyTreeNode>();
		subtermList.add(stCrit);
		subtermList.add(dpGraph);
		StrategyTreeNode stGroup = new StrategyTreeNode(subtermList, 1, 0);

		List<StrategyTreeNode> defaultStrategyList = new ArrayList<StrategyTreeNode>();
		defaultStrategyList.add(dpGraph);
		defaultStrategyList.add(stGroup);
		defaultStrategyList.add(satPolyGroup);
		defaultStrategyList.add(satPolyNegGroup);
		defaultStrategyList.add(satPolyStandardGroup);
		defaultStrategyList.add(satRedGroup);
		defaultStrategyList.add(sizeChange);
		defaultStrategyList.add(bothNarrowingGroups);
		
		// Built with the group constructor, so it is written as [Group,0,1] and not as a Root
		// header, and it is read back as a group.
		StrategyTreeNode root = new StrategyTreeNode(defaultStrategyList, 1, 0);
		
		return root;
		
	}

	/**
	 * Mixes the same fields that equals compares and reaches into the children through the list's
	 * hashCode. Each long is folded high half into low half, and the boolean uses 1231 and 1237 as
	 * Boolean.hashCode does.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result
				+ ((children == null) ? 0 : children.hashCode());
		result = PRIME * result + (int) (cycles ^ (cycles >>> 32));
		result = PRIME * result
				+ ((processor == null) ? 0 : processor.hashCode());
		result = PRIME * result + (runChildrenInParallel ? 1231 : 1237);
		result = PRIME * result + (int) (time ^ (time >>> 32));
		return result;
	}

	/**
	 * Two trees are equal only when their whole subtrees match in order, because List.equals
	 * compares the children element by element with this method.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StrategyTreeNode other = (StrategyTreeNode) obj;
		if (children == null) {
			if (other.children != null)
				return false;
		} else if (!children.equals(other.children))
			return false;
		if (cycles != other.cycles)
			return false;
		if (processor == null) {
			if (other.processor != null)
				return false;
		} else if (!processor.equals(other.processor))
			return false;
		if (runChildrenInParallel != other.runChildrenInParallel)
			return false;
		if (time != other.time)
			return false;
		return true;
	}

	
	@Override
	public String toString() {
		return this.toString("");
	}
	
	/**
	 * Indentation grows by two spaces for each level, and children are separated by ",\n". The
	 * parser trims each child piece, so the indentation and newlines do not affect reading the
	 * text back.
	 */
	public String toString(String prefix) {
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(prefix+"[");
		
		// Nodes parsed from a Root header also take this branch, so they are written back as Group
		// headers with cycles 1.
		if (processor.equals("")) {
			
			String type = "Group";
			buffer.append(type+",");
			buffer.append(time+",");
			buffer.append(cycles);
			
			if (isRunChildrenInParallel()) {
				buffer.append(",parallel");
			}
			buffer.append ("]");

			
			// With no children nothing follows the header, and the parser reads such a header back
			// as null.
			if (children != null && children.size() > 0) {
				Iterator<StrategyTreeNode> childrenIter = children.iterator();
				buffer.append("(\n"+childrenIter.next().toString(prefix+"  "));
				
				while (childrenIter.hasNext()) {
					buffer.append(",\n"+childrenIter.next().toString(prefix+"  "));
				}
				buffer.append("\n"+prefix+")");
			}
			
		}
		else {
			buffer.append(processor+",");
			buffer.append(time+",");
			buffer.append(cycles+"]");
		}
		
		return buffer.toString();	
		
	}
}
