/*
 * Converts one TeX string into a MathML node whose namespace prefix is chosen per call. Each
 * object holds its own Tralics, while the Saxon processor is static. Unlike
 * TexFormula2MmlAndTexMathElement, the .tex file has no metadata lines. The stylesheet is
 * rewritten and compiled on every call, and the rewrite also drops the generated id attribute.
 */
package eu.quavaza.tex2mml.tools.formatQuavaZa;

import eu.quavaza.tex2mml.Tralics;
import eu.quavaza.tex2mml.tools.AbstractTransformer;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XsltTransformer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TexFormula2MmlElement extends AbstractTransformer {
	private static DocumentBuilder docBuilder = null;
	private static net.sf.saxon.s9api.DocumentBuilder sourceDocBuilder = null;
	private static Processor proc = new Processor(false);
	private Tralics tralics;

	public TexFormula2MmlElement(Tralics tralics) {
		this.tralics = tralics;
	}

	/**
	 * Converts TeX formula to Mathml with given prefix of mml namespace
	 * 
	 * @param formula
	 * @param prefix
	 * @return Mathml XML node or throw exception
	 * @throws IOException
	 * @throws Exception
	 */
	public Node convertPrefix(String formula, String prefix) throws IOException,
			Exception {
		formula = prepareFormula(formula);
		File texFile = createTexFile();
		
		Document out = null;
		try {
			writeToTexFile(texFile, formula);

			String stringXmlWithDtd = convertWithTralics(texFile, tralics);
			// Not cached, because the compiled stylesheet depends on prefix.
			XsltTransformer trans = createTrans(proc,prefix);
			out = transformXml(docBuilder, sourceDocBuilder, proc, trans, stringXmlWithDtd);
		} finally {
			// Deleted in finally, so the temp file is removed even when Tralics or the transform
			// fails.
			texFile.delete();
		}

		// Null when the output has no unknown element.
		return out.getElementsByTagName("unknown").item(0);
	}
}
