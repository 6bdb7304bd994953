/*
 * Hands out fresh instances of the tool's main components and turns rule text into a
 * RewriteSystem. initialize stores the given Properties in a static field shared by every caller,
 * so a later call replaces them for everyone. The getters keep no state of their own: most create
 * a new object on each call, and the strategy getters return whatever StrategyTreeNode's factory
 * methods build.
 */
package dranerix;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.RewriteSystem;
import dranerix.logic.dp.DPCreator;
import dranerix.logic.dp.DPProcessorRegistry;
import dranerix.logic.transform.TransformationRegistry;
import dranerix.parsing.Lexer;
import dranerix.parsing.parser;
import dranerix.strategy.StrategyTreeNode;
import dranerix.threadedExecution.ProcessorExecutor;

import java.io.StringReader;
import java.net.URLClassLoader;
import java.util.Properties;

/**
 * Factory class for objects of used interfaces/implementing classes.
 */
public class DeepVisCore {

	/**
	 * Set only through the private constructor, that is by initialize, and stays null until
	 * initialize has been called.
	 */
	public static Properties properties = null;
	
	private DeepVisCore(Properties properties) {
		DeepVisCore.properties = properties;
	}
	
	public static DeepVisCore initialize(Properties props) {
		return new DeepVisCore(props);
	}
	
	public DPCreator getDPCreator() {
		return new DPCreator();
	}
	
	public TransformationRegistry getTransformationRegistry() {
		return new TransformationRegistry();
	}
	
	public DPProcessorRegistry getDPProcessorRegistry() {
		return new DPProcessorRegistry();
	}
	
	public DPProcessorRegistry getDPProcessorRegistry( URLClassLoader loader ) {
		return new DPProcessorRegistry( loader );
	}
	
	public StrategyTreeNode getDefaultStrategy() {
		return StrategyTreeNode.createDefaultStrategy();
	}
	
	public StrategyTreeNode getStrategyFromString( String code ) throws Exception {
		return StrategyTreeNode.createStrategyTreeFromString( code );
	}
	
	public ProcessorExecutor getProcessorExecutor( StrategyTreeNode stn, DependencyPairProblem dp, Object owner, DPProcessorRegistry registry ) {
		return new ProcessorExecutor( stn, dp, owner, registry );
	}
	
	public RewriteSystem parseRewriteSystem( String systemString ) throws Exception {
	    // The Lexer reads the characters of the string, and the generated parser consumes its
	    // tokens.
	    java.io.Reader reader = new StringReader(systemString);
        Lexer lex = new Lexer(reader);
        parser pars = new parser(lex);
        // parse() returns a symbol whose value field carries the parsed system, so the cast
        // expects the grammar's start symbol to yield a RewriteSystem.
        RewriteSystem returnSystem = (RewriteSystem)pars.parse().value;

        // A null result is turned into an exception carrying the parser's collected error text, so
        // callers never receive null from this method.
        if (returnSystem == null) {
            throw new Exception(pars.getErrorString());
        }
        return returnSystem;
	}
}
