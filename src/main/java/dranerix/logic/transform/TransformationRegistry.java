/*
 * Maps names to transformation class names and instantiates a TrsToTrsTransformation on request,
 * through plain class lookup or an optional URLClassLoader.
 */
package dranerix.logic.transform;

import dranerix.transform.TrsToTrsTransformation;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

public class TransformationRegistry {
    /**
     * Each key is the name given to addProcessor, and each value is a class name.
     */
    private Map<String, String> processors = null;
    private URLClassLoader loader = null;

    public TransformationRegistry() {
        this.processors = new HashMap<String, String>();
    }

    public TransformationRegistry(URLClassLoader loader) {
        this.processors = new HashMap<String, String>();
        this.loader = loader;
    }

    public Map<String, String> getProcessors() {
        return this.processors;
    }

    public void addProcessor(String proc, String name) {
        this.processors.put(name, proc);
    }

    /**
     * Removes by key, so this takes the registered name.
     */
    public void removeProcessor(String proc) {
        this.processors.remove(proc);
    }

    /**
     * Loads the Processor which is defined in the registry with its
     * name, or the Processor whose class name equals the given String.
     */
    public TrsToTrsTransformation getProcessorByName(String name) {
        TrsToTrsTransformation trafo = null;
        try {
            // There are four attempts in order: the registered class name via Class.forName, then
            // via the loader, then the name itself via both. Any exception, such as an
            // unregistered name or a null loader, falls through to the next attempt. If all four
            // fail, the second attempt's stack trace is printed and null is returned.
            trafo = (TrsToTrsTransformation) Class.forName(processors.get(name)).newInstance();
        } catch (Exception e) {
            try {
                trafo = (TrsToTrsTransformation) this.loader.loadClass(processors.get(name)).newInstance();
            } catch (Exception e1) {
                try {
                    trafo = (TrsToTrsTransformation) Class.forName(name).newInstance();
                } catch (Exception e2) {
                    try {
                        trafo = (TrsToTrsTransformation) this.loader.loadClass(name).newInstance();
                    } catch (Exception e3) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return trafo;
    }
}
