/*
 * Pairs an arbitrary data object with a description string that selects how HTMLOutputWriter
 * renders it. The constants are the descriptions that writer recognizes, and both fields can be
 * changed through setters after construction.
 */
package dranerix.output;

public class OutputElement {

	/**
	 * Descriptions are compared with equals, so any string with the same content matches; a
	 * description outside these constants makes HTMLOutputWriter print nothing for the element.
	 */
	public static final String PARAGRAPH = "PARAGRAPH";
	public static final String RULE_LIST = "RULE_LIST";
	public static final String DEPENDENCY_PAIR_PROBLEM = "DEPENDENCY_PAIR_PROBLEM";
	public static final String UNORDERED_LIST = "UNORDERED_LIST";
	public static final String ORDERED_LIST = "ORDERED_LIST";
	public static final String PRECEDENCE = "PRECEDENCE";
	public static final String TABLE = "TABLE";
	public static final String HEADLINE1 = "HEADLINE1";
	public static final String HEADLINE2 = "HEADLINE2";
	public static final String HEADLINE3 = "HEADLINE3";
	public static final String SEPARATOR = "SEPARATOR";
	public static final String TABLE_LIST = "TABLE_LIST";
	public static final String STYLED_PARAGRAPH = "STYLED_PARAGRAPH";

	String description = null;
	Object data = null;

	/**
	 * Takes the data first and the description second.
	 */
	public OutputElement(Object data, String description){
		this.data = data;
		this.description = description;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the data
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(Object data) {
		this.data = data;
	}
}
