/*
 * Applies a caller-supplied XSLT stylesheet to a DOM Document and returns the result as indented
 * XML text. Each transform call makes a new Saxon Processor and compiles the stylesheet again, so
 * nothing is shared between calls.
 */
package eu.quavaza.tex2mml.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XsltTransformer;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Tex2MmlUtils {
	private static XsltTransformer loadStylesheet(Processor proc,
			InputStream stylesheetFile) throws IOException, SaxonApiException {
		Source stylesheet;
		stylesheet = new SAXSource(new InputSource(stylesheetFile));
		return proc.newXsltCompiler().compile(stylesheet).load();
	}

	public static String transform(InputStream stylesheet, Document inputDoc)
			throws IOException, SaxonApiException {
		// Processor(false) requests Saxon without licensed features.
		final Processor proc = new Processor(false);
		XsltTransformer trans = null;
		XdmNode source;
		Writer stringWriter = new StringWriter();

		trans = loadStylesheet(proc, stylesheet);
		// The DOM is copied into a Saxon tree built by the same processor that compiled the
		// stylesheet.
		source = proc.newDocumentBuilder().build(new DOMSource(inputDoc));

		trans.setInitialContextNode(source);
		Serializer out = new Serializer();
		out.setOutputWriter(stringWriter);
		out.setOutputProperty(Serializer.Property.METHOD, "xml");
		out.setOutputProperty(Serializer.Property.INDENT, "yes");
		trans.setDestination(out);
		trans.transform();
		return stringWriter.toString();
	}
}
