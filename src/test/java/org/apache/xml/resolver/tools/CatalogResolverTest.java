/*
 * Tests the catalog resolver against catalog files written to a temporary folder, covering DTD
 * entities, XSLT and schema lookups, and how catalogs are chosen and read. Every catalog lists a
 * nextCatalog, then a group of entries. The next catalog supplies a competing public entry and a
 * urn:next uri entry.
 */
package org.apache.xml.resolver.tools;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import javax.xml.parsers.*;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.SchemaFactory;
import org.apache.xml.resolver.CatalogManager;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class CatalogResolverTest {
    static final String XSD = "http://www.w3.org/2001/XMLSchema";
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    String write(String name, String text) throws Exception {
	return Files.write(new File(dir.getRoot(), name).toPath(), text.getBytes()).toString();
    }

    /** The entries in a group, before a nextCatalog whose public entry they override; the DTD is not fetched. */
    String catalog(String entries) throws Exception {
	String head = "<!DOCTYPE c SYSTEM 'http://example.invalid/c.dtd'><catalog xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'>";
	write("next.xml", head + "<public publicId='doc' uri='x.dtd'/><uri name='urn:next' uri='n.xsd'/></catalog>");
	return write("catalog.xml", head + "<nextCatalog catalog='next.xml'/><group>" + entries + "</group></catalog>");
    }

    CatalogResolver resolver(String entries) throws Exception {
	CatalogManager manager = new CatalogManager();
	manager.setCatalogFiles(catalog(entries));
	return new CatalogResolver(manager);
    }

    @Test
    public void resolvesEntities() throws Exception {
	// 'odd' maps to foo:bar, and 'gone' maps to a file in the folder that is never written.
	CatalogResolver resolver = resolver("<public publicId='doc' uri='doc.dtd'/><system systemId='odd' uri='foo:bar'/>"
	    + "<system systemId='gone' uri='gone'/>");
	write("doc.dtd", "<!ENTITY e 'local'>");
	DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	builder.setEntityResolver(resolver);
	String doc = "<!DOCTYPE d PUBLIC 'doc' 'http://example.invalid/d'><d>&e;</d>";
	// The text 'local' shows that the group's doc.dtd beat the nextCatalog's x.dtd and that the
	// document's remote system id was not fetched.
	assertEquals("local", builder.parse(new InputSource(new StringReader(doc))).getDocumentElement().getTextContent());
	assertNull(resolver.resolveEntity("none", "none"));
	assertNull(resolver.resolveEntity(null, "odd"));
	// The byte stream is expected to open lazily: even after close, the read fails with
	// FileNotFoundException for the missing file.
	InputStream in = resolver.resolveEntity(null, "gone").getByteStream();
	in.close();
	try {
	    in.read();
	    fail();
	} catch (FileNotFoundException expected) {
	}
    }

    @Test
    public void resolvesStylesheetsForXslt() throws Exception {
	CatalogResolver resolver = resolver("<uri name='http://example.invalid/s.xsl' uri='s.xsl'/>");
	SAXSource source = (SAXSource) resolver.resolve("s.xsl", "http://example.invalid/main.xsl");
	// s.xsl made absolute against main.xsl matches the catalog key, which maps to s.xsl in the
	// temporary folder.
	assertEquals(new File(dir.getRoot(), "s.xsl").toURI().toString(), source.getSystemId());
	// The source's reader must use this resolver, as set through setEntityResolver.
	assertSame(resolver, source.getXMLReader().getEntityResolver());
	assertNull(resolver.resolve("other.xsl", null));
    }

    @Test
    public void resolvesSchemas() throws Exception {
	CatalogResolver resolver = resolver("<uri name='urn:t' uri='t.xsd'/><uri name='http://example.invalid/a.xsd' uri='a.xsd'/>");
	write("t.xsd", "<schema xmlns='" + XSD + "' targetNamespace='urn:t'><element name='e'/></schema>");
	SchemaFactory factory = SchemaFactory.newInstance(XSD);
	factory.setResourceResolver(resolver);
	// The import has no schemaLocation, so the schema builds only if the urn:t namespace entry
	// leads to t.xsd.
	factory.newSchema(new File(write("m.xsd", "<schema xmlns='" + XSD + "' xmlns:t='urn:t'><import namespace='urn:t'/>"
	    + "<group name='g'><sequence><element ref='t:e'/></sequence></group></schema>")));
	// The relative a.xsd, made absolute against the base, matches the catalog entry.
	assertNotNull(resolver.resolveResource(XSD, null, null, "a.xsd", "http://example.invalid/m.xsd"));
    }

    @Test
    public void choosesCatalogs() throws Exception {
	System.setProperty("xml.catalog.files", catalog(""));
	// urn:next exists only in next.xml, so this shows nextCatalog is followed.
	assertNotNull(new CatalogResolver(true).getCatalog().resolveURI("urn:next"));
	assertSame(new CatalogResolver().getCatalog(), new CatalogResolver(false).getCatalog());
	assertNotSame(new CatalogResolver().getCatalog(), new CatalogResolver(true).getCatalog());
	CatalogManager manager = new CatalogManager();
	manager.setCatalogFiles(write("bad.xml", "<catalog"));
	// An unparsable catalog is reported through debug and treated as no match instead of thrown.
	assertNull(new CatalogResolver(manager).getResolvedEntity(null, "x"));
    }
}
