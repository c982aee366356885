package eu.quavaza.tex2mml.tools.formatQuavaZa;

import eu.quavaza.tex2mml.Tralics;
import eu.quavaza.tex2mml.tools.IOTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Replaces text that looks like TeX inside a parsed XML document with the nodes produced by
 * TexFormula2MmlAndTexMathElement, then runs the whole document through
 * GenerateIdsForInlineFormulas.
 */
public class ConvertFormulasInDocument {
		private Tralics tralics;
		
		public ConvertFormulasInDocument(Tralics tralics){
			this.tralics = tralics; 
		}

		/**
		 * Creates new nodes parsed from tex formula under given node. Formula is taken from content fields of nodes
		 * @param doc
		 * document to which new nodes will be added
		 * @param node
		 * node with tex formula or above it
		 * @param path
		 * text nodes whose parent path from the document root equals a path from this list won't be converted
		 * @param parents
		 * do not set it outside this function
		 * @throws Exception
		 */
		private void recursiveNodeConversionWithPathsToExclude(Document doc, Node node,
				List<String> path, List<String> parents) throws Exception {
			// Subtrees named tex-math are left untouched, so their text is never converted.
			if(node.getNodeName().equals("tex-math")){
				return;
			}
			
			if (node.getNodeName().equals("#text")) {
				String content = node.getNodeValue();
				// Any text node containing "$" or "\" is treated as a formula, and its whole
				// content is converted as one piece.
				if(content.contains("$") || content.contains("\\")){
					// The exclusion is an exact string match against the element path, e.g.
					// "/article/body/p". No wildcards or XPath apply.
					if (!path.contains(pathFromParents(parents))) {
						NodeList converted = doc
								.importNode(
										TexFormula2MmlAndTexMathElement
												.convert(
														tralics,
														content), true)
								.getChildNodes();
						// Clones are inserted before the text node to keep document order. The
						// text node is then removed.
						for (int j = 0; j < converted.getLength(); j++) {
							node.getParentNode().insertBefore(
									converted.item(j).cloneNode(true), node);
						}
						node.getParentNode().removeChild(node);
					}
				}
			} else {
				// Each child gets its own copy of the path, so siblings never see each other's
				// names.
				parents.add(node.getNodeName());
				NodeList childNodes = node.getChildNodes();
				// childNodes is live. After the text child at i is replaced by k nodes, index i+1
				// lands on the second inserted node, so inserted nodes 2 to k are visited too.
				for (int i = 0; i < childNodes.getLength(); i++) {
					List<String> newParents = new ArrayList<String>();
					newParents.addAll(parents);
					recursiveNodeConversionWithPathsToExclude(doc, childNodes.item(i),
							path, newParents);
				}
			}
		}
	
		/**
		 * Only direct text children of the selected nodes are converted, not deeper descendants.
		 * Selected nodes named tex-math are skipped.
		 */
		private Document conversionOfXPathSelectedNodes(Document doc, String xPath) throws Exception {
			NodeList nodelist = null;
			nodelist = XPathAPI.selectNodeList(doc, xPath);
			
			for(int i = 0; i < nodelist.getLength(); i++){
				Node nodeI = nodelist.item(i);
				if(nodeI.getNodeName().equals("tex-math")){
					continue;
				}
				NodeList childNodes = nodeI.getChildNodes();
				for(int j = 0; j < childNodes.getLength(); j++){
					Node textNodeJ = childNodes.item(j);
					if (textNodeJ.getNodeName().equals("#text")) {
						// Whitespace-only text is never sent to Tralics.
						if (!textNodeJ.getNodeValue().trim().isEmpty()) {
							String nodeValue = textNodeJ.getNodeValue();
							if(nodeValue.contains("$") || nodeValue.contains("\\")){
								Node convert = doc.importNode(
												TexFormula2MmlAndTexMathElement.convert(tralics, nodeValue), true);
								NodeList childrenOfConvertedNodeK = convert.getChildNodes();
								for (int k = 0; k < childrenOfConvertedNodeK.getLength(); k++) {
									// childNodes is live here too. After a replacement, index j+1
									// lands on the second inserted node.
									nodeI.insertBefore(childrenOfConvertedNodeK.item(k).cloneNode(true),textNodeJ);
									}
								nodeI.removeChild(textNodeJ);
								} 
							}
						}
					} 
				}
			return doc;
		}

		/**
		 * Converts all tex formulas between each pair of nodes except those pointed by paths
		 * @param xml
		 * @param paths
		 * @return xml after conversion
		 * @throws ParserConfigurationException
		 * @throws SAXException
		 * @throws IOException
		 * @throws Exception
		 */
		public Document convertFormulasExcludingPathsFromList(final String xml, List<String> paths)
				throws ParserConfigurationException, SAXException, IOException,
				Exception {
			Document doc = IOTools.xmlToDocument(xml);
			doc.setXmlStandalone(true);
			
			NodeList childNodes = doc.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				recursiveNodeConversionWithPathsToExclude(doc, childNodes.item(i), paths,
						new ArrayList<String>());
			}
			// Returns a new Document built by the stylesheet, not the parsed one.
			doc = GenerateIdsForInlineFormulas.generate(doc);
			return doc;
		}

		/**
		 * Converts all tex formulas inside nodes pointed by xPaths
		 * @param xml
		 * @param xPaths
		 * @return xml after conversion
		 * @throws ParserConfigurationException
		 * @throws SAXException
		 * @throws IOException
		 * @throws Exception
		 */
		public Document convertFormulasInXPathSelectedNodes(final String xml,
				String xPaths) throws ParserConfigurationException,
				SAXException, IOException,
				Exception {
			Document doc = IOTools.xmlToDocument(xml);
			doc.setXmlStandalone(true);
			// The conversion changes doc in place and returns it.
			Document formattedDocument = conversionOfXPathSelectedNodes(doc, xPaths);
			formattedDocument = GenerateIdsForInlineFormulas.generate(formattedDocument);
			return formattedDocument;
		}

		/**
		 * Joins element names with leading slashes: ["article","body"] gives "/article/body", and
		 * an empty list gives "".
		 */
		private static String pathFromParents(List<String> parents) {
			StringBuilder sb = new StringBuilder();
			for(String parent : parents){
				sb.append("/");
				sb.append(parent);
			}
			return sb.toString();
		}
}
