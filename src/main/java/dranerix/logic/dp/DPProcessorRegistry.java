package dranerix.logic.dp;

import dranerix.dpProcessor.DPProcessor;

import java.lang.reflect.Constructor;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

/**
 * This class manages the available DP processors.
 */
public class DPProcessorRegistry {
	
	/** The stored available processors. The keys are the names of these processors. */
	private Map<String, String> processors = null;
	private URLClassLoader loader = null;
	
	/**
	 * Creates an empty registry.
	 */
	public DPProcessorRegistry() {
		super();
		this.processors = new HashMap<String, String>();
	}
	
	public DPProcessorRegistry(URLClassLoader loader) {
		super();
		this.processors = new HashMap<String, String>();
		this.loader = loader;
	}
	
	/**
	 * Returns the processors.
	 * @return The processors.
	 */
	public Map<String, String> getProcessors() {
		return this.processors;
	}
	
	/**
	  * Adds a processor with the given name.
	  * 
	  * @param proc The class name of the processor.
	  * @param name The given name, which is the key for further retrieval.
	  */
	public void addProcessor(String proc, String name) {
		// Stored as name to class name; adding an existing name replaces it.
		this.processors.put(name, proc);
	}
	
	/**
	  * Removes a processor with the given name.
	  * 
	  * @param proc The name of the processor.
	  */
	public void removeProcessor(String proc) {
		this.processors.remove(proc);
	}
	
	/**
	  * Gets a processor with the given name (key).
	  * 
	  * @param name The name of the processor.
	  * 
	  * @return The processor.
	  */
	public DPProcessor getProcessorByName(String name) {

		DPProcessor proc = null;
		
		// Both narrowing processors need a NarrowingRelevanceChecker in their constructor, so they
		// are built by reflection and not with the no-arg constructor.
		if (name.equals("BackwardsNarrowing") || name.equals("ForwardNarrowing")) {

			try {
				Class<?> cls = Class.forName(processors.get(name));
				
				Class[] partypes = new Class[1];
				partypes[0] = NarrowingRelevanceChecker.class;

				Constructor<?> ct = cls.getConstructor(partypes);
				
				Object[] arglist = new Object[1];
				
				if (name.equals("ForwardNarrowing")) {
					// The boolean flag is true for forward narrowing and false for backwards
					// narrowing; both use 2 as the second argument.
					arglist[0] = new NarrowingNormalFormCheckerOT(true, 2);
				}
				else if (name.equals("BackwardsNarrowing")) {
					arglist[0] = new NarrowingNormalFormCheckerOT(false, 2);
				}
				
				proc = (DPProcessor) ct.newInstance(arglist);
			} catch (Exception e) {
				// Falls back to the no-arg constructor through the loader; a null loader throws
				// here, and that failure is printed, leaving proc null.
				try {
					proc = (DPProcessor) loader.loadClass(processors.get(name)).newInstance();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			return proc;
		}
		
		try {
			// Lookup order: registered class by the system loader, then by loader, then the name
			// itself as a class name by each loader; null is returned if all four fail.
			proc = (DPProcessor) Class.forName(processors.get(name)).newInstance();
		} catch (Exception e) {
			try {
				proc = (DPProcessor) loader.loadClass(processors.get(name)).newInstance();
			} catch (Exception e2) {
				try {
					proc = (DPProcessor) Class.forName(name).newInstance();
				} catch (Exception e3) {
					try {
						proc = (DPProcessor) loader.loadClass(name).newInstance();
					} catch (Exception e4) {
						e4.printStackTrace();
					}
				}
			}
		}
		
		return proc;
	}
}
