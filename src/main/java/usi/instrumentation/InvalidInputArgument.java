package usi.instrumentation;

/**
 * An agent argument that names no option of InputKeywords.
 */
public class InvalidInputArgument extends Exception {
	
	/** index is the argument's position, counted from 1 */
	public InvalidInputArgument(String index) {
		super("argument number " + index + " is not an option; /help lists them");
	}
}
