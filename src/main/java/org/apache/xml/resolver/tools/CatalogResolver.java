package org.apache.xml.resolver.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.util.URI;
import org.apache.xml.resolver.CatalogManager;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** An <code>EntityResolver</code>, <code>URIResolver</code>,
 * and <code>LSResourceResolver</code> that looks up external
 * identifiers in XML catalogs.
 *
 * <p>It can be given entity IDs and URIs to resolve according to the
 * rules in the catalogs that are loaded into it.</p>
 *
 * @see org.apache.xml.resolver.CatalogManager
 * @see org.apache.xml.resolver.Catalog
 */
public class CatalogResolver extends CatalogResolverXerces
  implements LSResourceResolver {
    /** Construct a CatalogResolver
     */
    public CatalogResolver() {
	super();
    }

    /** Construct a CatalogResolver
     *
     * <p>The flag selects whether a private catalog is used.</p>
     */
    public CatalogResolver(boolean privateCatalog) {
	super(privateCatalog);
    }

    /** Construct a CatalogResolver
     *
     * <p>Constructing a <code>CatalogResolver</code> this way must
     * pass in an instance of <code>CatalogManager</code> to use.</p>
     */
    public CatalogResolver(CatalogManager manager) {
      super(manager);
    }

    /**
     * Sets the XMLReader's entity resolver, creating it if necessary.
     */
    protected void setEntityResolver(SAXSource source)
      throws javax.xml.transform.TransformerException {
      XMLReader reader = source.getXMLReader();
      if (reader == null)
      {
        reader = createNewReader();
      }
      // Any resolver already set on a supplied reader is replaced.
      reader.setEntityResolver(this);
      source.setXMLReader(reader);
    }

    protected XMLReader createNewReader()
      throws javax.xml.transform.TransformerException {
      SAXParserFactory spFactory = SAXParserFactory.newInstance();
      spFactory.setNamespaceAware(true);
      try
      {

        return spFactory.newSAXParser().getXMLReader();

      }
      catch (ParserConfigurationException ex)
      {
        // Both parser setup failures reach the caller as a TransformerException, the only checked
        // exception it declares.
        throw new javax.xml.transform.TransformerException(ex);
      }
      catch (SAXException ex)
      {
        throw new javax.xml.transform.TransformerException(ex);
      }
    }

    /** Resolve an entity.
     */
    public InputSource resolveEntity(String publicId, String systemId) {
	String resolved = getResolvedEntity(publicId, systemId);

	if (resolved != null) {
	    try {
		InputSource iSource = new InputSource(resolved);
		iSource.setPublicId(publicId);

		// The stream is only opened once it is first read
		iSource.setByteStream(new LazyInputStream(new URL(resolved)));

		return iSource;
	    } catch (Exception e) {
		// Returning null lets the parser fall back to its own handling of the original
		// identifiers.
		catalogManager.debug.message(1, "Failed to create InputSource ("+e.toString()+")", resolved);
		return null;
	    }
	} else {
	    return null;
	}
    }

    public LSInput resolveResource(String type, String namespaceURI,
                                   String publicId, String systemId,
                                   String baseURI) {
        String resolvedId = null;
        try {
            if (baseURI != null) {
                // Convert input systemId to absolute form
                // if it's currently relative
                try {
                    // If either URI is malformed, systemId stays as given and is looked up in its
                    // original form.
                    systemId = new URI(new URI(baseURI), systemId).toString();
                } catch (URI.MalformedURIException e1) {
                }
            }
            // Schema documents are matched by their system identifier as a URI first. The
            // namespace lookup below applies to every resource type, and the public/system entity
            // lookup runs only when both URI lookups find nothing.
            if ("http://www.w3.org/2001/XMLSchema".equals(type)) {
                resolvedId = getCatalog().resolveURI(systemId);
            }
            if (resolvedId == null && namespaceURI != null) {
                resolvedId = getCatalog().resolveURI(namespaceURI);
            }
            if (resolvedId == null) {
                resolvedId = getResolvedEntity(publicId, systemId);
            }
        } catch (IOException e) {
        }
        if (resolvedId != null) {
            return new DOMInputImpl(publicId, resolvedId, baseURI);
        } else {
            return null;
        }
    }

  /** Wraps a URL in such a way that the underlying stream is opened
   * only when it is actually accessed.
   */
  private static class LazyInputStream extends InputStream {
    private final URL wrapped;
    private InputStream wrappedIS;
    private IOException wrappedIO;

    public LazyInputStream(URL wrapped) {
      super();
      this.wrapped = wrapped;
    }

    public int read() throws IOException {
      assureOpened();
      return wrappedIS.read ();
    }

    public int read(byte[] b) throws IOException {
      assureOpened();
      return wrappedIS.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
      assureOpened();
      return wrappedIS.read(b, off, len);
    }

    public void close() throws IOException {
      // A stream that was never read is closed without opening the URL.
      if (wrappedIS != null) {
        wrappedIS.close();
      }
      super.close();
    }

    public long skip(long n) throws IOException {
      assureOpened();
      return wrappedIS.skip(n);
    }

    public int available() throws IOException {
      assureOpened();
      return wrappedIS.available();
    }

    public boolean markSupported() {
      // This method cannot throw, so an open failure is kept for the next call that can. If the
      // stream is unavailable, the InputStream default of false is reported.
      try { assureOpened(); } catch (IOException e) {wrappedIO = e;}
      if (wrappedIS != null) {
        return wrappedIS.markSupported();
      }
      return super.markSupported();
    }

    public synchronized void reset() throws IOException {
      assureOpened();
      wrappedIS.reset();
    }

    public synchronized void mark(int readlimit) {
      // As in markSupported(), the open failure is kept, and the fallback super.mark() does
      // nothing.
      try { assureOpened(); } catch (IOException e) {wrappedIO = e;}
      if (wrappedIS != null) {
        wrappedIS.mark(readlimit);
      } else {
        super.mark(readlimit);
      }
    }

    /**
     * Only mark() and markSupported() record an open failure here; after that, every call that
     * opens the stream rethrows the same exception. A failure raised directly from openStream() is
     * not kept, so the next read tries to open the URL again.
     */
    private void assureOpened() throws IOException {
      if (wrappedIO != null)              {throw wrappedIO;}
      if (wrappedIS == null) {
          wrappedIS = wrapped.openStream();
      }
    }
  }
}
