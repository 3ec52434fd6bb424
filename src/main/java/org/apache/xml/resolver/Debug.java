/*
 * Filters debug messages by a verbosity fixed at construction and prints each passing one to
 * standard error as the message, a colon and the spec.
 */
package org.apache.xml.resolver;

/** Prints messages to standard error, up to a verbosity. */
public class Debug {
    private final int verbosity;

    Debug(int verbosity) {
	this.verbosity = verbosity;
    }

    /** Print message and spec if level is at most the verbosity. */
    public void message(int level, String message, String spec) {
	if (level <= verbosity) {
	    System.err.println(message + ": " + spec);
	}
    }
}
