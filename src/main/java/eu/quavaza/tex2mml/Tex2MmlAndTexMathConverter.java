package eu.quavaza.tex2mml;

import eu.quavaza.tex2mml.tools.IOTools;
import eu.quavaza.tex2mml.tools.formatQuavaZa.ConvertFormulasInDocument;
import eu.quavaza.tex2mml.tools.improveQuavaZa.AddMmlToTexMath;
import eu.quavaza.tex2mml.tools.improveQuavaZa.FormatTexInDocument;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Runs two passes over one document with the same Tralics instance: formula conversion, then
 * adding MathML next to tex-math. The texModification flag only chooses how the result is
 * serialized.
 */
public class Tex2MmlAndTexMathConverter {
	
	/**
	 * Must be set through setTralics before any convertXml call. Each call passes it to every
	 * helper it creates.
	 */
	private Tralics tralics;
	
	public void setTralics(Tralics tralics) {
		this.tralics = tralics;
	}
	
	/**
	 * Defaults to true. It must not be null, because the if test unboxes it and would throw
	 * NullPointerException.
	 */
	private Boolean texModification = true;
	
	public Tex2MmlAndTexMathConverter () {}
	
	public Tex2MmlAndTexMathConverter (Boolean texModification) {
		this.texModification = texModification;
	}
	
	
	/**
	 * convertXml - converts formulas using tex2mml in all nodes of the subtree
	 * of the parameter which are not in the list of paths to exclude
	 * 
	 * @param inputXml - the input XML the top level node of which is the top level of the subtree under scope
	 * @param toExclude - the list of XPaths from the root of the document to the nodes to be excluded
	 * @return - result Xml in which all math like <tex-math> elements are appended 
	 * with their mathml equivalent in a sibling <mml:math> node, unless the node is in the list of excluded nodes  
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws Exception
	 */
	public String convertXml(String inputXml, List<String> toExclude) throws TransformerConfigurationException, TransformerException, IOException, ParserConfigurationException, SAXException, Exception {
		String output = null;
		ConvertFormulasInDocument cf = new ConvertFormulasInDocument(tralics);
		// The exclusion list is applied only in this first pass. The second pass below receives
		// the whole resulting document.
		Document formatFormulasExcludePaths = cf.convertFormulasExcludingPathsFromList(inputXml, toExclude);
		AddMmlToTexMath am = new AddMmlToTexMath(tralics);
		am.addMmlToDocument(formatFormulasExcludePaths, null);
		// When true, the result goes through FormatTexInDocument.format. When false, the document
		// is serialized unchanged.
		if (texModification) {
		    output = FormatTexInDocument.format(formatFormulasExcludePaths);
		} else {
		    output = IOTools.documentToXml(formatFormulasExcludePaths);
		}
		return output;
		
	}
	
	
	/**
	 * convertXml - converts formulas using tex2mml in all nodes
	 * selected by the given XPath
	 * 
	 * @param inputXml - the input XML the top level node of which is the top level of the subtree under scope
	 * @param xPath - the XPath from the root of the document to the nodes under scope within the input XML (inputXml)
	 * @return - result Xml in which all math like <tex-math> elements are appended 
	 * with their mathml equivalent in a sibling <mml:math> node, for every node selected by the XPath   
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws Exception
	 */
	public String convertXml(String inputXml, String xPath) throws TransformerConfigurationException, TransformerException, IOException, ParserConfigurationException, SAXException, Exception {
		String output = null;
		ConvertFormulasInDocument cf = new ConvertFormulasInDocument(tralics);
		Document formattedFormulasInXml = cf.convertFormulasInXPathSelectedNodes(inputXml, xPath);
		AddMmlToTexMath am = new AddMmlToTexMath(tralics);
		am.addMmlToDocument(formattedFormulasInXml, null);
		if (texModification) {
		    output = FormatTexInDocument.format(formattedFormulasInXml);
		} else {
		    output = IOTools.documentToXml(formattedFormulasInXml);
		}
		return output;
		
	}
	
	
	/**
	 * convertXml - converts all formulas in the input using tex2mml 
	 * 
	 * @param inputXml - the document to be converted
	 * @return - resultXml in which all math like <tex-math> elements 
	 * are appended with their mathml equivalent in a sibling <mml:math> node
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws Exception
	 */
	public String convertXml(String inputXml) throws TransformerConfigurationException, TransformerException, IOException, ParserConfigurationException, SAXException, Exception {
		String xPath = "//*";
		return convertXml(inputXml, xPath);
	}
	
	
	
	

}
