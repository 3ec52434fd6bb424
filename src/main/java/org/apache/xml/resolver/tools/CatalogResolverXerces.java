/*
 * Adapts a Catalog to the SAX and TrAX resolver interfaces. Entity lookups try the system id, then
 * the public id. URI lookups try the href as given, then the href made absolute against the base.
 * Read errors become null for entities but a TransformerException for URIs, and subclasses decide
 * how the returned SAXSource resolves its own entities.
 */
package org.apache.xml.resolver.tools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogManager;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** An <code>EntityResolver</code> and <code>URIResolver</code> on the
 * catalog of a <code>CatalogManager</code>.
 */
public abstract class CatalogResolverXerces implements EntityResolver, URIResolver {
    protected CatalogManager catalogManager;
    private Catalog catalog;

    public CatalogResolverXerces() {
	this(false);
    }

    public CatalogResolverXerces(boolean privateCatalog) {
	catalogManager = CatalogManager.getStaticManager();
	// A private catalog is new for each resolver and reads its files again. Otherwise every
	// resolver on the static manager shares one catalog.
	catalog = privateCatalog ? catalogManager.getPrivateCatalog() : catalogManager.getCatalog();
    }

    public CatalogResolverXerces(CatalogManager manager) {
	catalogManager = manager;
	catalog = manager.getCatalog();
    }

    public Catalog getCatalog() {
	return catalog;
    }

    /** The catalog's URI for the system id, else for the public id, else null. */
    public String getResolvedEntity(String publicId, String systemId) {
	try {
	    String resolved = catalog.resolveSystem(systemId);
	    return resolved != null ? resolved : catalog.resolvePublic(publicId, systemId);
	} catch (IOException e) {
	    // Logged at level 1, which the default verbosity shows, and then treated as no match.
	    catalogManager.debug.message(1, "Failed to read catalog (" + e + ")", systemId);
	    return null;
	}
    }

    /** A source on the catalog's URI for href, or for href made absolute against base. */
    public Source resolve(String href, String base) throws TransformerException {
	String resolved;
	try {
	    resolved = catalog.resolveURI(href);
	    // For example, href s.xsl with base …/main.xsl is tried a second time as …/s.xsl.
	    if (resolved == null && base != null) {
		resolved = catalog.resolveURI(new URI(base).resolve(new URI(href)).toString());
	    }
	} catch (IOException e) {
	    throw new TransformerException(e);
	} catch (URISyntaxException e) {
	    // A malformed base or href gives null rather than an error.
	    return null;
	}
	if (resolved == null) {
	    return null;
	}
	SAXSource source = new SAXSource(new InputSource(resolved));
	setEntityResolver(source);
	return source;
    }

    protected abstract void setEntityResolver(SAXSource source) throws TransformerException;
}
