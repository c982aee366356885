/*
 * Runs the bundled modifyTex XSL stylesheet over a DOM document to reformat tex-math content,
 * returning the transformed result as a string.
 */
package eu.quavaza.tex2mml.tools.improveQuavaZa;

import eu.quavaza.tex2mml.tools.Tex2MmlUtils;

import java.io.IOException;
import java.io.InputStream;

import net.sf.saxon.s9api.SaxonApiException;

import org.w3c.dom.Document;

/**
 * 
 * Formats XML content of tex-math element. Calls XSL transformation. 
 * 
 *
 */
public class FormatTexInDocument {
    private static String xslResource = "/eu/quavaza/tex2mml/xsl/improveQuavaZa/modifyTex.xsl";
    
    public static String format(Document doc) throws IOException, SaxonApiException{
        // Loaded from the classpath; a missing resource yields a null stream.
        InputStream stylesheet = FormatTexInDocument.class.getResourceAsStream(xslResource);
        return Tex2MmlUtils.transform(stylesheet, doc);
    }
}
