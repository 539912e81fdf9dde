package zalrinix;

import uk.co.agena.minerva.model.extendedbn.ExtendedBNException;

/**
 * Wrapper for failed Bayesian network compilations. This exception is used since
 * {@link Net#compile()} captures messages and warnings that are sent through the
 * output and error streams during compilation.
 */
public class CompileBNException extends ExtendedBNException {
    /**
     * Constructor.
     * @param message The messages captured during compilation.
     */
	public CompileBNException(String message) {
		// The message holds everything AgenaRisk printed to standard output and error during the
		// failed calculation.
		super(message);
	}
}
