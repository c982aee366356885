/*
 * Static helpers move XML between strings, w3c DOM Documents, streams and files. Parsing disables
 * external general entities and resolves lookups through MMLResolver. Serializing uses Saxon's
 * TransformerFactory, requested by class name, with indented output. The stream converters differ
 * in charset: convertStringToStream writes UTF-8, while convertStreamToString and readFileToString
 * decode with the platform default.
 */
package eu.quavaza.tex2mml.tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IOTools {

	/**
	 * Converts an xml string to a w3c document
	 * 
	 * @param xml
	 * @return a w3c Document
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Document xmlToDocument(String xml)
			throws ParserConfigurationException, SAXException, IOException {
		Document doc = null;
		// Parsed from the characters themselves, so no charset comes between.
		InputSource is = new InputSource(new StringReader(xml));
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		// With this feature off, external general entities are not included in the parsed
		// document.
		dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		DocumentBuilder docBuilder = null;
		docBuilder = dbfac.newDocumentBuilder();
		// DOCTYPE and entity lookups go through MMLResolver, as in
		// AbstractTransformer.transformXml.
		docBuilder.setEntityResolver(new MMLResolver());
		doc = docBuilder.parse(is);
		return doc;
	}

	/**
	 * Converts w3c document to string
	 * 
	 * @param doc
	 * @return a String containing xml
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws IOException
	 */
	public static String documentToXml(Document doc)
			throws TransformerConfigurationException,
			TransformerException, IOException {
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		DOMSource source = new DOMSource(doc);
		Transformer transformer = TransformerFactory.newInstance(
				"net.sf.saxon.TransformerFactoryImpl", null).newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// A transformer with no stylesheet copies the DOM unchanged, so only the output properties
		// shape the text.
		transformer.transform(source, result);

		String out = writer.toString();
		writer.close();
		return out;
	}

	public static String documentToXmlWithDtd(Document doc, String path)
			throws TransformerConfigurationException,
			TransformerException, IOException {
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		DOMSource source = new DOMSource(doc);
		Transformer transformer = TransformerFactory.newInstance(
				"net.sf.saxon.TransformerFactoryImpl", null).newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Adds a DOCTYPE whose system identifier is the given path; otherwise the output matches
		// documentToXml.
		transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, path);
		transformer.transform(source, result);

		String out = writer.toString();
		writer.close();
		return out;
	}

	public static String nodeToString(Node node) throws TransformerException {
		StringWriter sw = new StringWriter();
		Transformer t = TransformerFactory.newInstance(
				"net.sf.saxon.TransformerFactoryImpl", null).newTransformer();
		// Without the XML declaration, the result is the bare serialized node.
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(node), new StreamResult(sw));
		return sw.toString();
	}

	public static String convertStreamToString(InputStream is)
			throws IOException {
		return IOUtils.toString(is);
	}

	public static InputStream convertStringToStream(String str)
			throws IOException {
		// Always UTF-8, regardless of the platform charset.
		return new ByteArrayInputStream(str.getBytes("UTF-8"));
	}

	public static String readFileToString(String filePath) throws IOException {
		FileInputStream fstream = null;
		StringBuilder sb = new StringBuilder();
		fstream = new FileInputStream(filePath);
		BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
		String strLine;

		// readLine strips \n, \r or \r\n, and a \n is added after every line, so all line endings
		// become \n and the result ends with a newline even if the file did not; an empty file
		// gives an empty string.
		while ((strLine = br.readLine()) != null) {
			sb.append(strLine);
			sb.append("\n");
		}
		fstream.close();

		return sb.toString();
	}
}
