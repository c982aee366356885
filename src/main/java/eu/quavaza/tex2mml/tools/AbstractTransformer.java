/*
 * Shared static steps turn one TeX formula into an XML node. prepareFormula decodes and wraps the
 * text, createTexFile picks an unused name under the temp directory, and writeToTexFile writes a
 * small LaTeX document. convertWithTralics then runs Tralics on that file, and transformXml parses
 * the result and applies an XSLT stylesheet with Saxon. Subclasses call these in that order and
 * delete the .tex file themselves. The create methods return the builder or transformer they are
 * given, or a new one when it is null.
 */
package eu.quavaza.tex2mml.tools;

import eu.quavaza.tex2mml.Tralics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.DOMDestination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XsltTransformer;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public abstract class AbstractTransformer {
	/**
	 * Classpath location of the stylesheet compiled by both createTrans methods.
	 */
	protected static String	xslResource	= "/eu/quavaza/tex2mml/xsl/formatQuavaZa/tralicsXmlToNlm.xsl";
	/**
	 * Single shared generator that createTexFile draws temp file names from.
	 */
	protected static Random		rand		= new Random();

	/**
	 * Transforms XML string to new XML representation
	 * @param docBuilder
	 * @param sourceDocBuilder
	 * @param proc
	 * @param trans
	 * @param stringXmlWithDtd xml before transformation
	 * @return
	 * 	xml after transformation
	 * @throws Exception
	 */
	protected static Document transformXml(DocumentBuilder docBuilder,
			net.sf.saxon.s9api.DocumentBuilder sourceDocBuilder, Processor proc,
			XsltTransformer trans, String stringXmlWithDtd) throws Exception {
		// A null builder is replaced here by a new one whose factory disables external general
		// entities.
		docBuilder = createDocBuilder(docBuilder);
		// The Tralics output parsed here names mathml2.dtd in its DOCTYPE (see
		// convertWithTralics), and that lookup goes through MMLResolver.
		docBuilder.setEntityResolver(new MMLResolver());
		Document docTrans;
		// IOTools.convertStringToStream encodes the string as UTF-8 bytes before parsing.
		docTrans = docBuilder
				.parse(IOTools.convertStringToStream(stringXmlWithDtd));
		XdmNode source;
		// Saxon needs its own tree, so the DOM is wrapped in a DOMSource and built into an XdmNode
		// that becomes the stylesheet's context node.
		source = createSourceDocBuilder(sourceDocBuilder, proc).build(new DOMSource(docTrans));

		trans.setInitialContextNode(source);
		Document out;
		// docBuilder is non-null by now, so the same builder supplies the empty Document that
		// DOMDestination fills.
		out = createDocBuilder(docBuilder).newDocument();
		trans.setDestination(new DOMDestination(out));
		// Any parameters set on trans beforehand, such as parent in
		// TexFormula2MmlAndTexMathElement, apply to this run.
		trans.transform();
		return out;
	}

	protected static DocumentBuilder createDocBuilder(
			DocumentBuilder docBuilder) throws ParserConfigurationException {
		if (docBuilder == null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilder = factory.newDocumentBuilder();
		}
		return docBuilder;
	}

	protected static net.sf.saxon.s9api.DocumentBuilder createSourceDocBuilder(
			net.sf.saxon.s9api.DocumentBuilder sourceDocBuilder, Processor proc) {
		if (sourceDocBuilder == null) {
			sourceDocBuilder = proc.newDocumentBuilder();
		}
		return sourceDocBuilder;
	}

	protected static XsltTransformer createTrans(XsltTransformer trans,
			Processor proc) throws SaxonApiException {
		// Compiles only when no transformer is given; TexFormula2MmlAndTexMathElement stores the
		// result in a static field, so its stylesheet is compiled once and reused.
		if (trans == null) {
			InputStream resourceAsStream;
			resourceAsStream = AbstractTransformer.class
					.getResourceAsStream(xslResource);
			Source stylesheet;
			stylesheet = new SAXSource(new InputSource(resourceAsStream));
			trans = proc.newXsltCompiler()
					.compile(stylesheet).load();
		}
		return trans;
	}

	/**
	 * Loads XSLT transformer with given prefix of mathml namespace. It also removes the generated id attribute
	 * @param proc
	 * @param prefix
	 * of mathml namespace
	 * @return
	 * @throws SaxonApiException
	 * @throws IOException
	 */
	protected static XsltTransformer createTrans(Processor proc, String prefix)
			throws SaxonApiException, IOException {
		XsltTransformer trans;
		InputStream resourceAsStream;
		resourceAsStream = AbstractTransformer.class.getResourceAsStream(xslResource);
		// The whole stylesheet is read as text, decoded by IOUtils with the platform default
		// charset, so it can be edited before compiling.
		String replaced = IOTools.convertStreamToString(resourceAsStream);
		if (!prefix.equals("mml")) { // nie jest potrzebna zamiana prefixu domyslnego
			// Every occurrence of the substring mml is replaced, not only namespace prefixes; with
			// prefix m, mml:math becomes m:math.
			replaced = replaced.replace("mml", prefix);
		}
		// The instruction is removed only when it appears with exactly this spacing and quoting.
		replaced = replaced.replace("<xsl:attribute name=\"id\" select=\"generate-id()\" />","");
		// The edited text goes back to bytes with the platform default charset.
		resourceAsStream = new ByteArrayInputStream(replaced.getBytes());

		Source stylesheet;
		stylesheet = new SAXSource(new InputSource(resourceAsStream));
		// Compiled on every call, since the text depends on the prefix.
		trans = proc.newXsltCompiler().compile(stylesheet).load();
		return trans;
	}

	/**
	 * Decodes the five XML entities, turns each literal \noindent into a newline, trims, then
	 * wraps the result. For example, " x&lt;y\noindent z " becomes "\vbox{x<y\n z}".
	 */
	protected static String prepareFormula(String formula) {
		formula = formula.replaceAll("&quot;", "\"");
		formula = formula.replaceAll("&apos;", "'");
		formula = formula.replaceAll("&lt;", "<");
		formula = formula.replaceAll("&gt;", ">");
		// Ampersand is decoded last, so a doubly escaped entity is decoded only one level:
		// &amp;lt; becomes &lt;, not <.
		formula = formula.replaceAll("&amp;", "&");
		formula = formula.replaceAll("\\\\noindent", "\n");
		formula = "\\vbox{" + formula.trim() + "}";
		return formula;
	}

	protected static File createTexFile() {
		File tempDir;
		tempDir = new File(System.getProperty("java.io.tmpdir") + File.separator + "tex2mml");
		tempDir.mkdirs();
		String tempName = "";
		File texFile = null;
		do {
			// nextInt(999999999) yields 0 to 999999998, zero-padded to nine digits, so 42 becomes
			// 000000042.tex; the loop draws again while a file of that name exists.
			tempName = String.format("%09d", rand.nextInt(999999999));
			texFile = new File(tempDir.getAbsolutePath() + File.separator + tempName + ".tex");
		} while (texFile.exists());
		// Only a name is chosen here; the file itself is created by writeToTexFile.
		return texFile;
	}

	protected static void writeToTexFile(File texFile, String formula,
			List<String> parentNodes, String fileName) throws IOException {
		Writer outWriter = new OutputStreamWriter(new FileOutputStream(
				texFile), "UTF-8");
		String parents = "";
		for (String name : parentNodes) {
			// Each name is prepended with a bar, which reverses the list: [a, b, c] gives |c|b|a,
			// and an empty list gives an empty string.
			parents = '|' + name + parents;
		}
		try {
			outWriter.write("\\documentclass{eudmltexmml}");
			// The formula sits on its own line after the document class; the file and parents
			// lines come after \endinput.
			outWriter.write("\n" + formula);
			outWriter.write("\n\\endinput");
			outWriter.write("\nfile:" + fileName);
			outWriter.write("\nparents:" + parents);
		} finally {
			// Closing in finally releases the file even when a write fails, before the caller
			// deletes it.
			outWriter.close();
		}
	}
	
	protected static void writeToTexFile(File texFile, String formula)
			throws FileNotFoundException, IOException {
		Writer outWriter = new OutputStreamWriter(new FileOutputStream(
				texFile), "UTF-8");
		try {
			// Same layout as the other overload, without the file and parents lines.
			outWriter.write("\\documentclass{eudmltexmml}");
			outWriter.write("\n" + formula);
			outWriter.write("\n\\endinput");
		} finally {
			outWriter.close();
		}
	}

	/**
	 * Converts formula in texFile to xml using given tralics
	 * @param texFile
	 * @param tralics
	 * @return
	 * 	formula as xml
	 * @throws Exception
	 */
	protected static String convertWithTralics(File texFile, Tralics tralics)
			throws Exception {
		String stringXml;
		stringXml = tralics.run(texFile);
		// Every occurrence of unknown.dtd in the Tralics output is renamed, so the DOCTYPE refers
		// to mathml2.dtd when transformXml parses it.
		stringXml = stringXml.replace("unknown.dtd", "mathml2.dtd");
		return stringXml;
	}
}
