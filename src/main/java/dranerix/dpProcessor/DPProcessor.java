package dranerix.dpProcessor;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.output.OutputElement;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * An interface for dependency pair processors. Has to be implemented
 * from any processor that wants to make new dependency problems out
 * of existing dependency problems.
 *
 */
public interface DPProcessor extends Serializable{

                                        /*-------------------------------------*\
                                        |                Methods                |
                                        \*-------------------------------------*/

    /**
     * Processes the passed dependency pair problem and produces a set of new dependency
     * pair problems.
     */
    public abstract Set<DependencyPairProblem> process(DependencyPairProblem pair);

    /**
     * Gets the current human-readable output of this processor.
     *
     * @return the output elements of this processor.
     */
    public List<OutputElement> getOutput();

    /**
     * Frees resources.
     * This should be used if the DPProcessor is not used anymore.
     */
    public void freeResources();
    
    /**
     * Returns if this processor is fully completed. I.e. this processor
     * cannot be used again to process further problems. Has to be true if
     * this processor has freed its resources.
     */
    public boolean isComplete();
}
