/*
 * Converts one TeX string into an XML node with Tralics and the tralicsXmlToNlm.xsl stylesheet.
 * The formula is prepared and written to a fresh temp .tex file, with the source file name and
 * parent chain after \endinput. Tralics converts that file, and the stylesheet then transforms the
 * output with its parent parameter set. The compiled transformer and the Saxon processor are
 * static and shared by all calls. The temp file is deleted whether or not conversion succeeds.
 */
package eu.quavaza.tex2mml.tools.formatQuavaZa;

import eu.quavaza.tex2mml.Tralics;
import eu.quavaza.tex2mml.tools.AbstractTransformer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XsltTransformer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TexFormula2MmlAndTexMathElement extends AbstractTransformer {
	private static DocumentBuilder docBuilder = null;
	private static net.sf.saxon.s9api.DocumentBuilder sourceDocBuilder = null;
	private static Processor proc = new Processor(false);
	/**
	 * Null until the first convert; createTrans then compiles it, and the assignment keeps it for
	 * later calls.
	 */
	private static XsltTransformer trans = null;

	/**
	 * Converts TeX formula to Mathml or tex-math XML
	 * 
	 * @param formula
	 *            in TeX
	 * @return Mathml or tex-math XML node or throw exception
	 * @throws ParserConfigurationException
	 * @throws SaxonApiException
	 * @throws SAXException
	 * @throws IOException
	 * @throws Exception
	 */

	public static Node convert(Tralics tralics, String formula)
			throws ParserConfigurationException, SaxonApiException,
			SAXException, IOException, Exception {
		// No file name and no parents: the parents line is empty and the parent parameter is the
		// empty string.
		return convert(tralics, formula, "", new ArrayList<String>());
	}

	public static Node convert(Tralics tralics, String formula, String fileName,
			List<String> parentNodes) throws ParserConfigurationException,
			SaxonApiException, SAXException, IOException, Exception {
		formula = prepareFormula(formula);
		File texFile = createTexFile();
		
		Document out = null;
		try {
			writeToTexFile(texFile, formula, parentNodes, fileName);

			String stringXml = convertWithTralics(texFile, tralics);
			trans = createTrans(trans, proc);
			// Only the first list entry reaches the stylesheet; an empty list passes an empty
			// string.
			trans.setParameter(new QName("parent"), new XdmAtomicValue(parentNodes.isEmpty() ? "" : parentNodes.get(0)));
			out = transformXml(docBuilder, sourceDocBuilder, proc, trans, stringXml);
		} finally {
			texFile.delete();
		}
		// Returns the first element named unknown in the output, or null when there is none, since
		// NodeList.item returns null past the end.
		return out.getElementsByTagName("unknown").item(0);
	}
}
