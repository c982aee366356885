/*
 * Runs the tralicsXmlToNlm.xsl stylesheet over a whole DOM Document and returns the output as a
 * new Document. On the first generate call, init creates three static objects together: the
 * transformer, the Saxon builder for the input and the DOM builder for the output. Every later
 * call reuses them.
 */
package eu.quavaza.tex2mml.tools.formatQuavaZa;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.DOMDestination;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XsltTransformer;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class GenerateIdsForInlineFormulas {

	/**
	 * Set only after every init step succeeds, so a failed init is attempted again on the next
	 * generate call.
	 */
	private static Boolean initDone	= false;
	private static XsltTransformer trans = null;
	private static DocumentBuilder sourceBuilder = null;
	private static javax.xml.parsers.DocumentBuilder outBuilder = null;
	private static String xslResource = "/eu/quavaza/tex2mml/xsl/formatQuavaZa/tralicsXmlToNlm.xsl";	

	private static void init() throws SaxonApiException,
			ParserConfigurationException {
		Processor proc = new Processor(false);
		InputStream resourceAsStream;
		resourceAsStream = GenerateIdsForInlineFormulas.class.getResourceAsStream(xslResource);
		Source stylesheet;
		stylesheet = new SAXSource(new InputSource(resourceAsStream));	
		trans = proc.newXsltCompiler().compile(stylesheet).load();
		sourceBuilder = proc.newDocumentBuilder();
		outBuilder = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();
		initDone = true;
	}
	
	public static Document generate(Document doc) throws SaxonApiException, ParserConfigurationException{
		if(!initDone){
			init();
		}
		XdmNode source;
		source = sourceBuilder.build(new DOMSource(doc));
		trans.setInitialContextNode(source);
		Document out;
		// Each call gets a fresh empty Document, so later runs leave earlier results untouched.
		out = outBuilder.newDocument();
		trans.setDestination(new DOMDestination(out));
		trans.transform();
		return out;
	}
}
