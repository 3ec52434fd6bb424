/*
 * Maps catalog entries to absolute URIs. On the first lookup it parses every listed catalog file
 * with SAX and follows nextCatalog references depth first. Each entry is stored in one map, keyed
 * by entry kind, a space and the id, and later lookups only read that map under the object's lock.
 */
package org.apache.xml.resolver;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** The <code>public</code>, <code>system</code> and <code>uri</code> entries
 * of OASIS XML catalog files, read at the first lookup.
 */
public class Catalog {
    private static final String NAMESPACE = "urn:oasis:names:tc:entity:xmlns:xml:catalog";

    private final String files;
    /**
     * Null until one lookup reads every file without error. An IOException leaves it null, so the
     * next lookup reads all files again, and no partial map is ever kept.
     */
    private Map<String, String> entries;

    Catalog(String files) {
	this.files = files;
    }

    public String resolveSystem(String systemId) throws IOException {
	return lookup("system", systemId);
    }

    public String resolvePublic(String publicId, String systemId) throws IOException {
	return lookup("public", publicId);
    }

    public String resolveURI(String uri) throws IOException {
	return lookup("uri", uri);
    }

    private synchronized String lookup(String type, String id) throws IOException {
	if (entries == null) {
	    Map<String, String> read = new HashMap<String, String>();
	    // Empty parts from doubled or trailing semicolons are skipped, and relative paths resolve
	    // against the working directory through File.toURI.
	    for (String file : files.split(";")) {
		if (file.length() > 0) {
		    read(new File(file).toURI(), read);
		}
	    }
	    entries = read;
	}
	// A null id gives null, but only after the files have been read.
	return id == null ? null : entries.get(type + " " + id);
    }

    /** Read a catalog file, then its <code>nextCatalog</code>s; the first entry for an id wins. */
    private static void read(final URI file, final Map<String, String> read) throws IOException {
	final List<URI> next = new ArrayList<URI>();
	try {
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    factory.newSAXParser().parse(file.toString(), new DefaultHandler() {
		public InputSource resolveEntity(String publicId, String systemId) {
		    // The catalog's DTD is never fetched
		    return new InputSource(new StringReader(""));
		}

		public void startElement(String ns, String name, String qName, Attributes atts) {
		    String key = name.equals("public") ? "publicId" : name.equals("system") ? "systemId"
			: name.equals("uri") ? "name" : null;
		    // Elements outside the catalog namespace are ignored, so a file without that xmlns
		    // declaration yields no entries. Entries nested in a group are found like top-level
		    // ones.
		    if (NAMESPACE.equals(ns) && name.equals("nextCatalog")) {
			next.add(file.resolve(atts.getValue("catalog")));
		    } else if (NAMESPACE.equals(ns) && key != null) {
			// The uri attribute resolves against the catalog file, so uri='x.dtd' in /a/c.xml
			// gives file:/a/x.dtd. putIfAbsent keeps the first entry seen for a key.
			read.putIfAbsent(name + " " + atts.getValue(key), file.resolve(atts.getValue("uri")).toString());
		    }
		}
	    });
	} catch (ParserConfigurationException | SAXException e) {
	    throw new IOException(e);
	}
	// Next catalogs are read only after the whole file, so this file's entries beat theirs
	// wherever the nextCatalog element stands. Theirs in turn beat files later in the list.
	for (URI catalog : next) {
	    read(catalog, read);
	}
    }
}
