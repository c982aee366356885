/*
 * Replaces every element named math in an XML string with the content TransformMmlElement produces
 * for it, then serialises the document again.
 */
package eu.quavaza.tex2mml.mml;

import eu.quavaza.tex2mml.tools.IOTools;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.saxon.s9api.SaxonApiException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TransformMmlElementsInDocument {
	
	/**
	 * Before parsing, this public location text is replaced with the local file name below.
	 */
	public final static String PUBLIC_DTD_LOCATION = "http://www.w3.org/TR/MathML2/dtd/xhtml-math11-f.dtd";
	public final static String SYSTEM_DTD_LOCATION = "xhtml-math11-f.dtd";

	
	public static String transform(String xml) throws ParserConfigurationException, SAXException, IOException, TransformerException, SaxonApiException, Exception {
	
		//replace every math element by the children of its transformed counterpart
		
		xml = xml.replace(PUBLIC_DTD_LOCATION, SYSTEM_DTD_LOCATION);
		Document doc = IOTools.xmlToDocument(xml);
		String xPath = "//*[self::math]";
	    NodeList nodelist = XPathAPI.selectNodeList(doc, xPath);
	    for (int i = 0; i < nodelist.getLength(); i++) {
	    	Node item = nodelist.item(i);
	    	Node parentNode = item.getParentNode();
			// The clone holds the element's place because transform adopts the original into
			// another document.
			Node cloneNode = item.cloneNode(true);
			parentNode.replaceChild(cloneNode, item);
			Node convert = doc.adoptNode(TransformMmlElement.transform(item));
			NodeList childrenOfConvertedNodeK = convert.getChildNodes();
			for (int k = 0; k < childrenOfConvertedNodeK.getLength(); k++) {
				// Converted children are cloned before insertion, so the child list being walked
				// does not shrink while k advances; all go before the clone, which is removed
				// afterwards.
				parentNode.insertBefore(childrenOfConvertedNodeK.item(k).cloneNode(true), cloneNode);
			}
			parentNode.removeChild(cloneNode);
	    }
	    return IOTools.documentToXml(doc);
	}

}
