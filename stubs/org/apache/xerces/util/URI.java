/* A stand-in for the parser's URI class: what CatalogResolver calls, on java.net.URI. */
package org.apache.xerces.util;

public class URI {
    private final java.net.URI uri;

    public URI(String spec) throws MalformedURIException {
	this(null, spec);
    }

    /** spec resolved against base; absolute, else MalformedURIException. */
    public URI(URI base, String spec) throws MalformedURIException {
	try {
	    java.net.URI parsed = new java.net.URI(spec);
	    uri = base == null ? parsed : base.uri.resolve(parsed);
	} catch (Exception e) { // URISyntaxException, or NullPointerException for a null spec
	    throw new MalformedURIException(String.valueOf(e));
	}
	if (!uri.isAbsolute()) {
	    throw new MalformedURIException("Not absolute: " + spec);
	}
    }

    public String toString() {
	return uri.toString();
    }

    /**
     * This stub extends Exception, unlike Xerces, whose MalformedURIException extends IOException.
     */
    public static class MalformedURIException extends Exception {
	public MalformedURIException(String message) {
	    super(message);
	}
    }
}
