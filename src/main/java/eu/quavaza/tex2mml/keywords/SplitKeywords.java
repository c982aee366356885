/*
 * Applies the bundled splitKeywords.xsl stylesheet to an XML document and returns the transformed
 * text. The string form parses the input into a DOM and delegates to the Document form, which
 * loads the stylesheet from the classpath and runs it through Tex2MmlUtils.transform.
 */
package eu.quavaza.tex2mml.keywords;

import eu.quavaza.tex2mml.tools.IOTools;
import eu.quavaza.tex2mml.tools.Tex2MmlUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import net.sf.saxon.s9api.SaxonApiException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SplitKeywords {
	
	private static String xslResource = "/eu/quavaza/tex2mml/xsl/splitKeywords.xsl";
	
	public static String split(String xml) throws IOException, ParserConfigurationException, SAXException, SaxonApiException {
		Document document = IOTools.xmlToDocument(xml);
		return split(document);
	}

	public static String split(Document doc) throws IOException, SaxonApiException {
		InputStream stylesheet = SplitKeywords.class.getResourceAsStream(xslResource);
		return Tex2MmlUtils.transform(stylesheet, doc);
	}

}
