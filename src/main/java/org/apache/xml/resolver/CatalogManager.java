/*
 * Keeps a catalog file list and hands out catalogs: one shared catalog per manager, made lazily,
 * or a fresh one per call.
 */
package org.apache.xml.resolver;

/** Makes catalogs of the files set here, else of <code>xml.catalog.files</code>. */
public class CatalogManager {
    private static final CatalogManager staticManager = new CatalogManager();

    public Debug debug = new Debug(Integer.getInteger("xml.catalog.verbosity", 1));

    private String catalogFiles;
    private Catalog catalog;

    public static CatalogManager getStaticManager() {
	return staticManager;
    }

    /** A <code>;</code>-separated list of catalog files. */
    public void setCatalogFiles(String files) {
	catalogFiles = files;
    }

    /** This manager's catalog, made once. */
    public synchronized Catalog getCatalog() {
	// Files set after this first call do not change the cached catalog.
	if (catalog == null) {
	    catalog = getPrivateCatalog();
	}
	return catalog;
    }

    public Catalog getPrivateCatalog() {
	// The system property is read at each call, so it only affects catalogs made after it is set.
	return new Catalog(catalogFiles != null ? catalogFiles : System.getProperty("xml.catalog.files", ""));
    }
}
