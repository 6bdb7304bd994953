package dranerix.dpProcessor;

/**
 * An interface for context-sensitive dependency pair processors.
 *
 */
public interface ContextSensitiveDpProcessor extends DPProcessor{
}
