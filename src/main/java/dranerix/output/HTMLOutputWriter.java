/*
 * Renders a list of output elements as HTML fragments onto a stream. printOutput wraps the stream
 * in a PrintStream kept in the writer field, then printOutputElement picks a branch by each
 * element's description string; when the data does not have the shape that branch expects, it
 * falls back to a plain paragraph. printElement turns a single object into markup by its runtime
 * type: terms and rules become coloured inline text, while problems, rewrite systems and
 * strategies become sections or tables. Any other object becomes its toString. printElement and
 * the helpers it calls build strings without touching the writer field, so they work before any
 * printOutput call.
 */
package dranerix.output;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Strategy;
import dranerix.datastructures.Term;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTMLOutputWriter implements OutputWriter{
	/**
	 * Used as the width attribute of the empty spacer cell that printTableFromRules puts between
	 * the two rules of a row.
	 */
	private static final int TABLE_SPACE = 30; // Horizontal space between rule sets

	/**
	 * Set by every printOutput call and used by every branch of printOutputElement, which
	 * dereferences it.
	 */
	private PrintStream writer = null;

	@Override
	public void printOutput(OutputStream unBufWriter, List<OutputElement> output) {
		// The PrintStream is neither flushed nor closed here, so the caller keeps ownership of the
		// underlying stream.
		this.writer = new PrintStream(unBufWriter);
		for (OutputElement el : output) {
			printOutputElement(el);
		}
	}

	/**
	 * Separate ifs rather than else-if; the description constants are distinct strings, so at most
	 * one branch matches, and an unknown description prints nothing. The description must not be
	 * null, since equals is called on it.
	 */
	private void printOutputElement(OutputElement el) {

		if(el.getDescription().equals(OutputElement.HEADLINE1)){

			writer.println("<h1>"+printElement(el.getData())+"</h1>");
		}
		if(el.getDescription().equals(OutputElement.HEADLINE2)){

			writer.println("<h2>"+printElement(el.getData())+"</h2>");
		}
		if(el.getDescription().equals(OutputElement.HEADLINE3)){

			writer.println("<h3>"+printElement(el.getData())+"</h3>");
		}
		if(el.getDescription().equals(OutputElement.DEPENDENCY_PAIR_PROBLEM)){
			// A real problem gets the full multi-section layout from printProblem; anything else
			// is shown under a fixed headline as a paragraph.
			if(el.getData() instanceof DependencyPairProblem){
				writer.println(printProblem(((DependencyPairProblem)el.getData())));

			}else{
				writer.println("<h3>Dependency Pair Problem</h3>");
				writer.println("<p>"+printElement(el.getData())+"</p>");
			}
		}
		if(el.getDescription().equals(OutputElement.ORDERED_LIST)){
			// Each item is rendered on its own through printElement, so a list may mix terms,
			// rules and plain objects.
			if(el.getData() instanceof List<?>){
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>)el.getData();
				writer.println("<ol>");
				for(Object obj : list){
					writer.println("<li>"+printElement(obj)+"</li>");
				}
				writer.println("</ol>");
			}else{
				writer.println("<p>"+printElement(el.getData())+"</p>");
			}
		}
		if(el.getDescription().equals(OutputElement.UNORDERED_LIST)){
			if(el.getData() instanceof List<?>){
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>)el.getData();
				writer.println("<ul>");
				for(Object obj : list){
					writer.println("<li>"+printElement(obj)+"</li>");
				}
				writer.println("</ul>");
			}else{
				writer.println("<p>"+printElement(el.getData())+"</p>");
			}
		}
		if(el.getDescription().equals(OutputElement.PARAGRAPH)){

			writer.println("<p>"+printElement(el.getData())+"</p>");
		}
		if(el.getDescription().equals(OutputElement.PRECEDENCE)){
			// The items are written with print and a trailing space, without any enclosing tag or
			// newline, so the next element's output continues on the same line.
			if(el.getData() instanceof List<?>){
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>)el.getData();
				for(Object obj : list){
					writer.print(printElement(obj)+" ");
				}
			}else{
				writer.println("<p>"+printElement(el.getData())+"</p>");
			}
		}
		if(el.getDescription().equals(OutputElement.RULE_LIST)){
			// Every entry must be a Rule; the first non-Rule entry discards the rules gathered so
			// far and prints the whole collection as one paragraph through its toString.
			if(el.getData() instanceof Collection<?>){
				Collection<?> list = (Collection<?>)el.getData();
				Collection<Rule> rules = new ArrayList<Rule>();
				for(Object obj : list){
					if(obj instanceof Rule){
						rules.add((Rule)obj);
					}else{
						writer.println("<p>"+printElement(el.getData())+"</p>");
						// Leaving the method here is harmless because no later branch can match
						// the same description.
						return;
					}
				}
				writer.println(printTableFromRules(rules));
			}else{
				writer.println("<p>"+printElement(el.getData())+"</p>");
			}
		}
		if(el.getDescription().equals(OutputElement.SEPARATOR)){

			writer.println("<hr>");
		}
		if(el.getDescription().equals(OutputElement.STYLED_PARAGRAPH)){
			if(el.getData() instanceof List<?>){
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>)el.getData();
				for(Object obj : list){
					writer.print(printElement(obj)+" ");
				}
			}else{
				writer.println("<p>"+printElement(el.getData())+"</p>");
			}
		}
		if(el.getDescription().equals(OutputElement.TABLE)){
			if(el.getData() instanceof Map<?, ?>){
				Map<?, ?> map = (Map<?, ?>)el.getData();
				// A LinkedHashMap keeps the source map's iteration order, which becomes the
				// left-to-right column order in printTable.
				Map<String,List<Object>> tableMap = new LinkedHashMap<String,List<Object>>();
				for(Object obj : map.keySet()){
					// Keys must be Strings and values Lists; any other entry makes the whole map
					// print as one paragraph.
					if(obj instanceof String && map.get(obj) instanceof List<?>){
						String header = (String)obj;
						@SuppressWarnings("unchecked")
						List<Object> column = (List<Object>) map.get(obj);
						tableMap.put(header, column);
					}else{
						writer.println("<p>"+printElement(el.getData())+"</p>");
						return;
					}
				}
				writer.println(printTable(tableMap));
			}else{
				writer.println("<p>"+printElement(el.getData())+"</p>");
			}
		}
		if(el.getDescription().equals(OutputElement.TABLE_LIST)){
			// Items are laid out two per row by printUnstructuredTable, whatever their types.
			if(el.getData() instanceof Collection<?>){
				Collection<?> list = (Collection<?>)el.getData();
				writer.println(this.printUnstructuredTable(list));
			}else{
				writer.println("<p>"+printElement(el.getData())+"</p>");
			}
		}
	}

	/**
	 * Prints an object according to it's type.
	 * @param obj the object to print.
	 * @return a String representation of the object
	 */
	public String printElement(Object obj){
		// obj must not be null, since the fallback branch calls toString on it.
		if(obj instanceof Term){
			return prepareTermForHtml((Term)obj);

		}else if(obj instanceof Rule){
			return prepareRuleForHtml((Rule)obj);

		}else if(obj instanceof DependencyPairProblem){
			return printProblem((DependencyPairProblem)obj);

		}else if(obj instanceof RewriteSystem){
			// Only the rules of the system are shown, in the two-rules-per-row layout; its
			// strategy is not printed here.
			return printTableFromRules(((RewriteSystem)obj).getRules());

		}else if(obj instanceof Strategy){
			Strategy strat = (Strategy)obj;
			if(strat.getType() != Strategy.CONTEXTSENSITIVE){
				return "<p>"+strat.toString()+"</p>";
			}else{
				// Context sensitive strategies are printed in a special way
				return printContextSensitiveStrategy(strat);
			}
		}else{
			// Fallback method: Function toString() is used, and newlines are replaced
			// with HTML line breaks
			return obj.toString().replaceAll("\n", "<br>");
		}
	}

	/**
	 * Builds the term recursively: the symbol, then its subterms in parentheses. For example, f#
	 * applied to a variable x and a constant c gives f<sup>#</sup>(<span grey>x</span>, c). The
	 * red span wraps only the symbol and closes before the subterms, so each subterm gets its own
	 * colouring.
	 */
	private String prepareTermForHtml(Term t) {
		StringBuffer preparedString = new StringBuffer();

		// UTerms are marked red
		if (t.getFunction().startsWith("U")) {
			preparedString.append("<span style=\"color:#FF0000\">");
		}

		// Variables are marked grey
		if (t.isVariable()){
			// A variable whose name starts with U ends up as a grey span nested inside the red
			// one.
			preparedString.append("<span style=\"color:#999999\">"+t.getFunction()+"</span>");

			// For all other functions, a trailing "#" is printed as superscript
		}else {
			if(t.getFunction().endsWith("#")){
				// Drops the final character and re-adds it as a superscript, so "f#" becomes
				// f<sup>#</sup>.
				preparedString.append(t.getFunction().substring(0,t.getFunction().length()-1));
				preparedString.append("<sup>#</sup>");
			}else{
				preparedString.append(t.getFunction());
			}
		}

		// Closing Tag
		if (t.getFunction().startsWith("U")) {
			preparedString.append("</span>");
		}

		// Subterms are printed
		if (t.getSubterms() != null && t.getSubterms().size() > 0){
			preparedString.append("(");
			Iterator<Term> subtermIterator = t.getSubterms().iterator();
			preparedString.append(prepareTermForHtml(subtermIterator.next()));
			while (subtermIterator.hasNext()){
				preparedString.append(", ");
				preparedString.append(prepareTermForHtml(subtermIterator.next()));
			}
			preparedString.append(")");
		}
		return preparedString.toString();
	}

	/**
	 * Inline form of a rule, left side, arrow, right side, for rules that appear inside lists or
	 * paragraphs rather than tables.
	 */
	private String prepareRuleForHtml(Rule r) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(prepareTermForHtml(r.getLhs()));
		buffer.append(" &#x2192; ");	// Unicode Arrow
		buffer.append(prepareTermForHtml(r.getRhs()));
		return buffer.toString();
	}

	/**
	 * Assembles the sections in a fixed order: dependency pairs, rewrite rules, signature, then
	 * strategy. The strategy uses the same context-sensitive switch as printElement.
	 */
	private String printProblem(DependencyPairProblem prob){
		StringBuffer htmlString = new StringBuffer();
		htmlString.append("<hr><hr><h2>Dependency Pair Problem</h2>");
		htmlString.append("<h3>Dependency Pairs</h3>");
		htmlString.append(printTableFromRules(prob.getDependencyPairs()));
		htmlString.append("<br>");
		htmlString.append("<h3>Rewrite Rules</h3>");
		htmlString.append(printTableFromRules(prob.getRewriteSystem().getRules()));
		htmlString.append("<br>");
		htmlString.append("<h3>Original Signature</h3><p>Termination of terms over the following signature is verified: <span style=\"color:#000099\">");
		Iterator<String> funcIterator = prob.getSignature().iterator();
		// The first symbol is written before the loop so separators fall only between symbols; an
		// empty signature leaves the span empty.
		if(funcIterator.hasNext())
			htmlString.append(funcIterator.next());
		while(funcIterator.hasNext()){
			htmlString.append(", ");
			htmlString.append(funcIterator.next());
		}
		htmlString.append("</span></p>");
		htmlString.append("<h3>Strategy</h3>");
		if(prob.getRewriteSystem().getStrategy().getType() != Strategy.CONTEXTSENSITIVE){
			htmlString.append("<p>" + prob.getRewriteSystem().getStrategy().toString() + "</p>");
		}else{
			htmlString.append("<p>" + this.printContextSensitiveStrategy(prob.getRewriteSystem().getStrategy()) + "</p>");
		}
		return htmlString.toString();
	}

	/**
	 * Lays out two rules per row, each as right-aligned left side, arrow and right side, with a
	 * spacer cell between them. With three rules, row one holds rules 1 and 2, and row two holds
	 * rule 3 alone, closed by the break; an empty collection gives an empty table.
	 */
	private String printTableFromRules(Collection<Rule> rules){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<table cellspacing=\"10\">");

		Iterator<Rule> ruleIterator = rules.iterator();
		while(ruleIterator.hasNext()){
			Rule r = ruleIterator.next();
			buffer.append("<tr><td align=\"right\">"+prepareTermForHtml(r.getLhs()));
			buffer.append("</td><td>");
			buffer.append(" &#x2192; ");
			buffer.append("</td><td>");
			buffer.append(prepareTermForHtml(r.getRhs())+"</td>");

			if(!ruleIterator.hasNext()){
				buffer.append("</tr>");
				break;
			}
			r = ruleIterator.next();
			buffer.append("<td width=\""+TABLE_SPACE+"\"></td>");
			buffer.append("<td align=\"right\">"+prepareTermForHtml(r.getLhs()));
			buffer.append("</td><td>");
			buffer.append(" &#x2192; ");
			buffer.append("</td><td>");
			buffer.append(prepareTermForHtml(r.getRhs())+"</td></tr>");

		}
		buffer.append("</table>");
		return buffer.toString();
	}

	/**
	 * Groups function symbols by the set of argument positions the replacement map assigns them,
	 * so symbols with the same set share one line. For example, f to [1], g to [1] and h to []
	 * give "mu(f) = mu(g) = {1}" and "mu(h) = emptyset". A null replacement map yields only the
	 * heading.
	 */
	private String printContextSensitiveStrategy(Strategy strat){
		String mu = "&#956;";
		String emptyset = "&#8709;";
		StringBuffer buffer = new StringBuffer();
		buffer.append("<p>");
		buffer.append("<i>Context-sensitive strategy:</i><br>");
		if(strat.getReplacementMap() != null){
			Map<Set<Integer>, List<String>> accumulatedRepMap = new HashMap<Set<Integer>, List<String>>();
			for(String func : strat.getReplacementMap().keySet()){
				// Turning the list into a HashSet makes the grouping ignore order and duplicates,
				// so [2, 1] and [1, 2] fall into the same group.
				Set<Integer> args = new HashSet<Integer>(strat.getReplacementMap().get(func));
				if(accumulatedRepMap.get(args) == null){
					List<String> newFuncList = new ArrayList<String>();
					newFuncList.add(func);
					accumulatedRepMap.put(new HashSet<Integer>(strat.getReplacementMap().get(func)), newFuncList);
				}else{
					accumulatedRepMap.get(args).add(func);
				}
			}
			// Groups appear in HashMap iteration order, not in any sorted order; within a group,
			// symbols keep the replacement map's key order.
			for(Set<Integer> restriction : accumulatedRepMap.keySet()){
				StringBuffer singleResBuffer = new StringBuffer();
				for(String f : accumulatedRepMap.get(restriction)){
					singleResBuffer.append(mu+"("+f+")");
					singleResBuffer.append(" = ");
				}
				List<Integer> orderedArguments = new ArrayList<Integer>(restriction);
				// Positions are sorted only for display; the set used as the key stays unordered.
				Collections.sort(orderedArguments);
				Iterator<Integer> restrictionIter = orderedArguments.iterator();
				if(restrictionIter.hasNext()){
					singleResBuffer.append("{");
					singleResBuffer.append(restrictionIter.next());
					while(restrictionIter.hasNext()){
						singleResBuffer.append(", ");
						singleResBuffer.append(restrictionIter.next());
					}
					singleResBuffer.append("}");
					singleResBuffer.append("<br>");
					buffer.append(singleResBuffer.toString());
				}else{
					singleResBuffer.append(emptyset);
					singleResBuffer.append("<br>");
					buffer.append(singleResBuffer.toString());

				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Prints a table.
	 * @param data the Tables headers and their corresponding contents.
	 * @return String representing the table
	 */
	private String printTable(Map<String, List<Object>> data) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<table cellspacing=\""+4+"\" border=\"2\">");

		List<String> headers = new ArrayList<String>();
		List<List<Object>> columns = new ArrayList<List<Object>>();
		for(String header : data.keySet()){
			headers.add(header);
			columns.add(data.get(header));
		}

		//print header
		buffer.append("<tr>");
		for(String header : headers){
			buffer.append("<th align=\"center\">");
			buffer.append(printElement(header));
			buffer.append("</th>");
		}
		buffer.append("</tr>");

		//print columns
		for(int i=0; i < maximalListSize(columns); i++){
			buffer.append("<tr>");
			for(List<Object> cell : columns){
				buffer.append("<td align=\"center\">");

				// Missing, null and blank cells all become &nbsp;, so the cell keeps its border.
				if (cell.size() < i + 1 || cell.get(i) == null) {
					buffer.append("&nbsp;");
				}else{
					String cellContents = printElement(cell.get(i));
					if (cellContents != null && ! cellContents.trim().equals(""))
						buffer.append(cellContents);
					else
						buffer.append("&nbsp;");
				}

				buffer.append("</td>");
			}
			buffer.append("</tr>");
		}
		buffer.append("</table>");
		return buffer.toString();
	}

	/**
	 * Returns the largest list size, or -1 when the outer list is null or empty, or when all inner
	 * lists are null.
	 */
	private int maximalListSize(List<List<Object>> lists){
		if (lists != null) {
			int maxSize = -1;
			for (List<Object> list : lists) {
				if(list != null && list.size() > maxSize)
					maxSize = list.size();
			}
			return maxSize;
		}
		return -1;
	}

	/**
	 * Copies the collection into a list for indexed access and places items two per row in
	 * iteration order. Five items give rows (0,1), (2,3) and (4), the last row having a single
	 * cell.
	 */
	private String printUnstructuredTable(Collection<?> data){
		StringBuffer buffer = new StringBuffer();
		List<Object> list = new ArrayList<Object>(data);
		buffer.append("<table cellspacing=\""+10+"\" border=\"0\">");

		for(int i=0; i<list.size(); i+=2){
			buffer.append("<tr><td align=\"center\">");
			buffer.append(printElement(list.get(i)));
			buffer.append("</td>");
			if(i+1<list.size()){
				buffer.append("<td align=\"center\">");
				buffer.append(printElement(list.get(i+1)));
				buffer.append("</td>");
			}
			buffer.append("</tr>");
		}
		buffer.append("</table>");
		return buffer.toString();
	}
}
