/*
 * Converts one MathML element by wrapping it in an unknown root with a formula child, serialising
 * that with a mathml2.dtd doctype and running the mml stylesheet through helpers inherited from
 * AbstractTransformer. The formula type comes from the element's display attribute, which is
 * removed from the element itself. The item is adopted into the new document, so it leaves its
 * original tree; callers that keep the original position must leave a placeholder there first.
 */
package eu.quavaza.tex2mml.mml;

import eu.quavaza.tex2mml.tools.AbstractTransformer;
import eu.quavaza.tex2mml.tools.MMLResolver;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XsltTransformer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TransformMmlElement extends AbstractTransformer {
	
	private static DocumentBuilder docBuilder = null;
	private static net.sf.saxon.s9api.DocumentBuilder sourceDocBuilder = null;
	private static Processor proc = new Processor(false);
	/**
	 * Reassigned on every call to transform.
	 */
	private static XsltTransformer trans = null;
	
	public static Node transform (Node item) throws ParserConfigurationException, SAXException, IOException, TransformerException, SaxonApiException, Exception {
	
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = dbfac.newDocumentBuilder();
		//register an Entity Resolver
		builder.setEntityResolver(new MMLResolver());
		Document newDoc = builder.newDocument();
		Node root = newDoc.createElement("unknown");
		newDoc.appendChild(root);

	    //create formula element
	    String attribute = ((Element) item).getAttribute("display");
		// adoptNode detaches the element from its parent in the source document and moves it into
		// the new one.
		Element mathElement = (Element) newDoc.adoptNode(item);
		mathElement.removeAttribute("display");	
		mathElement.removeAttributeNS("xmlns", "xlink");
	    Element formula = newDoc.createElement("formula");
	    String type = getType(attribute);
	    formula.setAttribute("type", type);
	    formula.appendChild(mathElement);
		root.appendChild(formula);
		
		String stringXml = documentToXmlWithDtd(newDoc, "unknown.dtd");
		// The doctype is first written as unknown.dtd and then swapped by plain text replacement,
		// which also changes any other occurrence of that string.
		String stringXmlWithDtd = stringXml.replace("unknown.dtd", "mathml2.dtd");
		trans = createTrans(proc, "mml");
		Document out = transformXml(docBuilder, sourceDocBuilder, proc, trans, stringXmlWithDtd); 
		// Returns the first unknown element of the transformed result, whose children callers
		// unwrap.
		return out.getElementsByTagName("unknown").item(0);
	}

	/**
	 * "block" maps to "display", "inline" stays "inline", and any other value, including empty,
	 * maps to "".
	 */
	private static String getType(String attribute) {
		String type = "";
		  if (attribute.equals("block")) {
			  type="display";
		  }
		  if (attribute.equals("inline")) {
			  type=attribute;
		  }
		  return type;
	}

	public static String documentToXmlWithDtd(Document doc,
			String path) throws TransformerConfigurationException,
			TransformerException, IOException {
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(
				writer);
		DOMSource source = new DOMSource(doc);
		// Saxon's identity transformer is requested by class name; with doctype-system set to
		// "unknown.dtd" the output starts with a doctype naming that system identifier.
		Transformer transformer = TransformerFactory.newInstance(
				"net.sf.saxon.TransformerFactoryImpl", null).newTransformer();
		transformer.setOutputProperty("method", "xml");
		transformer.setOutputProperty("encoding", "UTF-8");
		transformer.setOutputProperty("indent", "yes");
		transformer.setOutputProperty("doctype-system", path);
		transformer.transform(source, result);
		String out = writer.toString();
		writer.close();
		return out;
	}

}
