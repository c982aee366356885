/*
 * Adds MathML to inline and display formulas that carry TeX but no MathML. addMmlToDocument
 * collects the formula elements and wraps their content in an alternatives element when there is
 * none. It then calls addMmlNode, which converts the tex-math text through Tralics, passing along
 * the element's ancestor path, and inserts the resulting math element before the tex-math. Finally
 * the root element is swapped for a copy that carries generated inline-formula ids.
 */
package eu.quavaza.tex2mml.tools.improveQuavaZa;

import eu.quavaza.tex2mml.Tralics;
import eu.quavaza.tex2mml.tools.formatQuavaZa.GenerateIdsForInlineFormulas;
import eu.quavaza.tex2mml.tools.formatQuavaZa.TexFormula2MmlAndTexMathElement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Add MathML elements to tex-math elements
 */
public class AddMmlToTexMath {

    /**
     * Converter handed to each TeX-to-MathML conversion; set once in the constructor.
     */
    private Tralics tralics;

    public AddMmlToTexMath(Tralics tralics) {
        this.tralics = tralics;
    }

    /**
     * Copies a live DOM NodeList into a fixed list, so later moves and insertions do not shift the
     * items being iterated.
     */
    private static List<Node> realNodeList(NodeList nodeList) {
        List<Node> nodes = new ArrayList<Node>();
        // The item is added in the update clause, so the loop body is empty.
        for (int i = 0; i < nodeList.getLength(); nodes.add(nodeList.item(i++)))
            ;

        return nodes;
    }

    public void addMmlToDocument(Document doc, String fileName) throws Exception {

        List<String> elementNames = new ArrayList<String>();
        elementNames.add("inline-formula");
        elementNames.add("disp-formula");

        List<Node> nodes = new ArrayList<Node>();

        // Inline formulas come first, then display formulas, each in document order.
        for (String elementName : elementNames) {
            nodes.addAll(realNodeList(doc.getElementsByTagName(elementName)));
        }

        for (Node node : nodes) {
            if (!node.hasChildNodes()) {
                System.err.println("Empty formula element in : " + fileName);
                continue;
            }
            List<Node> children = realNodeList(node.getChildNodes());

            // A lone text child means there is no element markup to wrap or convert.
            if (children.size() == 1 && children.get(0).getNodeName().equals("#text")) {
                System.err.println("Text only formula element in : " + fileName);
                continue;
            }

            Node alt = null;
            // The search stops at the first alternatives child.
            for (int i = 0; i < children.size() && alt == null; i++) {
                if (children.get(i).getNodeName().equals("alternatives")) {
                    alt = children.get(i);
                }
            }

            if (alt == null) {
                // create alternatives node
                alt = doc.createElement("alternatives");
                // appendChild moves each child, so the formula ends up holding only the new
                // alternatives element.
                for (Node child : children) {
                    alt.appendChild(child);
                }
                // insert alternatives node
                node.appendChild(alt);
            }
            node = alt;
            children = realNodeList(node.getChildNodes());
            
            // Names are compared as qualified names, so MathML under another prefix is not seen;
            // if several tex-math children exist, the last one is used.
            Boolean hasMml = false;
            Node texNode = null;
            for (Node child : children) {
                String name = child.getNodeName();
                if (name.equals("mml:math")) {
                    hasMml = true;
                }
                if (name.equals("tex-math")) {
                    texNode = child;
                }
            }
            if ((!hasMml) && (texNode != null)) {
                addMmlNode(texNode, doc, fileName);
            }
        }
        
        // The root is imported from a separate id-bearing copy, so formula nodes held earlier are
        // detached from the tree.
        Document withIds = GenerateIdsForInlineFormulas.generate(doc);
        doc.replaceChild(doc.importNode(withIds.getDocumentElement(), true), doc.getDocumentElement());

    }

    private void addMmlNode(Node texNode, Document doc, String fileName) throws Exception {
        List<String> parents = new ArrayList<String>();
        // Ancestor names run from the nearest parent upward and end with the document node's name.
        Node parent = texNode;
        while ((parent = parent.getParentNode()) != null) {
            parents.add(parent.getNodeName());
        }

        String formula = texNode.getTextContent();
        Node convertedNode = TexFormula2MmlAndTexMathElement.convert(tralics, formula, fileName, parents);
        if (convertedNode == null) {
            return;
        }
        Document convertedDoc = convertedNode.getOwnerDocument();

        // Only the first MathML-namespace math element of the result is taken; adopting it lets it
        // be inserted into this document.
        Node mathNode = doc.adoptNode(convertedDoc.getElementsByTagNameNS("http://www.w3.org/1998/Math/MathML", "math").item(0));
        if (mathNode == null) {
            return;
        }
        texNode.getParentNode().insertBefore(mathNode, texNode);
    }

}
