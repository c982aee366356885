/*
 * Drives each public entry point and checks the serialized output by substring or regex after
 * removing whitespace between tags. One Tralics is set up once before any test and shared by every
 * converter. Each converter therefore has to pass through the converter or formulaConverter
 * helper, or get setTralics, before it converts. The tralics test writes its own temporary .tex
 * file. It compares the set of quavaza.* temporary directories before and after each run.
 */
package eu.quavaza.tex2mml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.quavaza.tex2mml.keywords.SplitKeywords;
import eu.quavaza.tex2mml.mml.TransformMmlElementsInDocument;
import eu.quavaza.tex2mml.tools.IOTools;
import eu.quavaza.tex2mml.tools.improveQuavaZa.AddMmlToTexMath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * One test for each entry point of the library, called as a host program calls it, with a Tralics
 * set to the stand-in in stubs/tralics, then the error paths they rest on.
 */
public class Tex2MmlTest {

	/**
	 * Holds three kinds of TeX: $x^2$ in a title, $a  +\n b$ with \[...\] display math in a
	 * paragraph, and an existing tex-math inside inline-formula, which every conversion is
	 * expected to turn into Y_1.
	 */
	private static final String XML = "<article><front><title>On $x^2$</title></front>"
			+ "<body><p>Let $a  +\n b$ and \\[\\frac{1}{2}\\] hold.</p>"
			+ "<p><inline-formula><tex-math>$y_1$</tex-math></inline-formula></p></body></article>";
	/**
	 * Unlike Y_1, the converted text carries no xmlns:mml on mml:math and has a class on mn, so
	 * new formulas and existing tex-math come out in different shapes.
	 */
	private static final String X_SQUARED = "<mml:math><mml:msup><mml:mi>x</mml:mi><mml:mn class=\"tml-sml-pad\">2</mml:mn></mml:msup></mml:math>";
	private static final String Y_1 = "<mml:math xmlns:mml=\"http://www.w3.org/1998/Math/MathML\"><mml:msub><mml:mi>y</mml:mi><mml:mn>1</mml:mn></mml:msub></mml:math><tex-math>$y_1$</tex-math>";

	/**
	 * Written only in setUpTralics and read by every test afterwards.
	 */
	private static Tralics tralics;

	@BeforeClass
	public static void setUpTralics() {
		tralics = new Tralics();
		tralics.setProcessorLocation(new File("stubs/tralics").getAbsolutePath() + File.separator);
		tralics.setProcessorName("tralics");
	}

	/**
	 * Lets each test choose the constructor, default or with the tex-modification flag, while
	 * still using the shared processor.
	 */
	private static Tex2MmlAndTexMathConverter converter(Tex2MmlAndTexMathConverter converter) {
		converter.setTralics(tralics);
		return converter;
	}

	/** The serialized XML without the indentation between tags. */
	private static String compact(String xml) {
		// Only whitespace lying wholly between a > and the next < is removed, so text such as the
		// newline in "$a  +\n b$" survives; ">\n  <" becomes "><".
		return xml.replaceAll(">\\s+<", "><");
	}

	@Test
	public void convertXmlTurnsTexInTextIntoFormulas() throws Exception {
		String out = compact(converter(new Tex2MmlAndTexMathConverter()).convertXml(XML));
		assertTrue(out, out.contains("<title>On <inline-formula id=\""));
		assertTrue(out, out.contains(X_SQUARED + "<tex-math>$x^2$</tex-math></alternatives></inline-formula></title>"));
		// The double space and newline of "$a  +\n b$" become one space in tex-math, so the
		// default converter normalizes as the true flag does.
		assertTrue(out, out.contains("<tex-math>$a + b$</tex-math></alternatives></inline-formula> and <disp-formula><alternatives"));
		// \[...\] becomes a disp-formula rather than an inline-formula, and its tex-math keeps the
		// delimiters.
		assertTrue(out, out.contains("<mml:math><mml:mfrac><mml:mn>1</mml:mn><mml:mn>2</mml:mn></mml:mfrac></mml:math><tex-math>\\[\\frac{1}{2}\\]</tex-math>"));
		assertTrue(out, out.contains(Y_1));
		// The title $x^2$, the paragraph $a + b$ and the existing $y_1$ give 3 inline-formula ids;
		// a set of the same size shows that no id repeats.
		Matcher ids = Pattern.compile("<inline-formula id=\"([^\"]+)\"").matcher(out);
		Set<String> unique = new HashSet<String>();
		int count = 0;
		for (; ids.find(); count++) {
			unique.add(ids.group(1));
		}
		assertEquals(3, count);
		assertEquals(3, unique.size());
		// A fresh converter checks that α passes through as a character in both mi and tex-math.
		String nonAscii = compact(converter(new Tex2MmlAndTexMathConverter()).convertXml("<p>Let $α$ hold.</p>"));
		assertTrue(nonAscii, nonAscii.contains("<mml:mi>α</mml:mi></mml:math><tex-math>$α$</tex-math>"));
	}

	@Test
	public void convertXmlConvertsOnlyTheSelectedNodes() throws Exception {
		// The XPath //title limits conversion to the title, so the paragraph's TeX stays raw text
		// while the existing inline-formula still gains MathML.
		String out = compact(converter(new Tex2MmlAndTexMathConverter()).convertXml(XML, "//title"));
		assertTrue(out, out.contains(X_SQUARED));
		assertTrue(out, out.contains("<p>Let $a  +\n b$ and \\[\\frac{1}{2}\\] hold.</p>"));
		assertTrue(out, out.contains(Y_1));
	}

	@Test
	public void convertXmlLeavesExcludedPathsAlone() throws Exception {
		// Excluded paths are absolute element paths: the title keeps its raw $x^2$ while the
		// paragraph is still converted.
		List<String> excluded = Arrays.asList("/article/front/title");
		String out = compact(converter(new Tex2MmlAndTexMathConverter()).convertXml(XML, excluded));
		assertTrue(out, out.contains("<title>On $x^2$</title>"));
		assertTrue(out, out.contains("<p>Let <inline-formula"));
		assertTrue(out, out.contains(Y_1));
	}

	@Test
	public void texModificationChoosesWhetherTexMathIsNormalized() throws Exception {
		// With //p the title is skipped. The constructor flag alone decides whether tex-math is
		// whitespace-normalized (true) or kept as written, double space and newline included
		// (false).
		String modified = converter(new Tex2MmlAndTexMathConverter(true)).convertXml(XML, "//p");
		String unmodified = converter(new Tex2MmlAndTexMathConverter(false)).convertXml(XML, "//p");
		assertTrue(modified, modified.contains("<tex-math>$a + b$</tex-math>"));
		assertTrue(unmodified, unmodified.contains("<tex-math>$a  +\n b$</tex-math>"));
	}

	/**
	 * Same wiring as converter(...), for the single-formula converter.
	 */
	private static Tex2MmlFormulaConverter formulaConverter() {
		Tex2MmlFormulaConverter converter = new Tex2MmlFormulaConverter();
		converter.setTralics(tralics);
		return converter;
	}

	@Test
	public void convertFormulaGivesMathMl() throws Exception {
		// Both $$...$$ and $...$ give one math element in the default MathML namespace, with the
		// delimiters dropped.
		assertEquals("<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><msup><mi>x</mi><mn class=\"tml-sml-pad\">2</mn></msup></math>",
				formulaConverter().convertFormula("$$x^2$$"));
		assertEquals("<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mi>α</mi></math>", formulaConverter().convertFormula("$α$"));
	}

	@Test
	public void convertFormulaWithPrefixGivesPrefixedMathMl() throws Exception {
		// The second argument is the namespace prefix, applied to every element and bound on the
		// root; trim drops any whitespace around the result.
		String prefixed = compact(formulaConverter().convertFormula("$x^2$", "m"));
		assertEquals("<m:math xmlns:m=\"http://www.w3.org/1998/Math/MathML\"><m:msup><m:mi>x</m:mi><m:mn class=\"tml-sml-pad\">2</m:mn></m:msup></m:math>",
				prefixed.trim());
	}

	@Test
	public void addMmlToDocumentAddsMathMlBeforeTexMath() throws Exception {
		// Three cases: a bare tex-math, a formula that already has MathML, and the TeX "x" with no
		// delimiters.
		Document doc = IOTools.xmlToDocument("<p><inline-formula><tex-math>$y_1$</tex-math></inline-formula>"
				+ "<disp-formula><alternatives><mml:math xmlns:mml=\"http://www.w3.org/1998/Math/MathML\"><mml:mi>z</mml:mi></mml:math>"
				+ "<tex-math>$$z^2$$</tex-math></alternatives></disp-formula><disp-formula><tex-math>x</tex-math></disp-formula></p>");
		// The second argument is the name printed in messages, as the next test shows.
		new AddMmlToTexMath(tralics).addMmlToDocument(doc, "doc.xml");
		String out = compact(IOTools.documentToXml(doc));
		// The bare tex-math gets an id on its formula, an alternatives wrapper and MathML before
		// it; a regex is used because the id varies.
		assertTrue(out, Pattern.compile("<inline-formula id=\"[^\"]+\"><alternatives>" + Pattern.quote(Y_1) + "</alternatives></inline-formula>").matcher(out).find());
		// The existing MathML is kept and no second math element is put between it and $$z^2$$.
		assertTrue(out, out.contains("<mml:mi>z</mml:mi></mml:math><tex-math>$$z^2$$</tex-math></alternatives></disp-formula>"));
		// TeX with no formula in it gives no MathML, and its formula stays without one
		assertTrue(out, out.contains("<disp-formula><alternatives><tex-math>x</tex-math></alternatives></disp-formula>"));
	}

	@Test
	public void addMmlToDocumentReportsEmptyAndTextOnlyFormulas() throws Exception {
		// An empty inline-formula, and a disp-formula that holds text but no tex-math.
		Document doc = IOTools.xmlToDocument("<p><inline-formula/><disp-formula>$x$</disp-formula></p>");
		// System.err is swapped for a buffer to capture the messages and restored in finally, so a
		// failure inside addMmlToDocument does not leave later tests writing into it.
		PrintStream err = System.err;
		ByteArrayOutputStream reported = new ByteArrayOutputStream();
		// Autoflush, with UTF-8 to match the decoding when the buffer is read below.
		System.setErr(new PrintStream(reported, true, "UTF-8"));
		try {
			new AddMmlToTexMath(tralics).addMmlToDocument(doc, "doc.xml");
		} finally {
			System.setErr(err);
		}
		String out = compact(IOTools.documentToXml(doc));
		// The empty inline-formula only gains an id, and the $x$ text is not converted.
		assertTrue(out, Pattern.compile("<p><inline-formula id=\"[^\"]+\"/><disp-formula>\\$x\\$</disp-formula></p>").matcher(out).find());
		String messages = reported.toString("UTF-8");
		// The file name passed to addMmlToDocument appears in each message.
		assertTrue(messages, messages.contains("Empty formula element in : doc.xml"));
		assertTrue(messages, messages.contains("Text only formula element in : doc.xml"));
	}

	@Test
	public void transformTurnsXhtmlMathIntoFormulasWithoutNetwork() throws Exception {
		// The DOCTYPE names the public DTD location, which the parse must get through without
		// fetching it.
		String xhtml = "<?xml version=\"1.0\"?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1 plus MathML 2.0//EN\" \""
				+ TransformMmlElementsInDocument.PUBLIC_DTD_LOCATION + "\"><html><body><p>A "
				+ "<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mi>x</mi></math> and "
				+ "<math xmlns=\"http://www.w3.org/1998/Math/MathML\" display=\"block\"><mn>2</mn></math></p></body></html>";
		String out = compact(TransformMmlElementsInDocument.transform(xhtml));
		// display="block" selects disp-formula over inline-formula. The mml namespace is declared
		// on alternatives and the MathML elements take the mml prefix.
		assertTrue(out, out.contains("<inline-formula><alternatives xmlns:mml=\"http://www.w3.org/1998/Math/MathML\"><mml:math><mml:mi>x</mml:mi></mml:math></alternatives></inline-formula>"));
		assertTrue(out, out.contains("<disp-formula><alternatives xmlns:mml=\"http://www.w3.org/1998/Math/MathML\"><mml:math><mml:mn>2</mml:mn></mml:math></alternatives></disp-formula>"));
	}

	@Test
	public void splitMakesOneKwdForEachKeyword() throws Exception {
		// Commas and semicolons both separate keywords, and spaces after a separator are dropped:
		// "a, b; c" gives a, b, c, while the lone d is kept.
		String xml = "<kwd-group><kwd>a, b; c</kwd><kwd>d</kwd></kwd-group>";
		String expected = "<kwd-group><kwd>a</kwd><kwd>b</kwd><kwd>c</kwd><kwd>d</kwd></kwd-group>";
		assertTrue(compact(SplitKeywords.split(xml)).contains(expected));
		// split takes either a string or a parsed Document, and both must give the same result.
		assertTrue(compact(SplitKeywords.split(IOTools.xmlToDocument(xml))).contains(expected));
	}

	/**
	 * Names under java.io.tmpdir that start with quavaza., used to detect temporary directories a
	 * run leaves behind.
	 */
	private static Set<String> tempDirectories() {
		Set<String> names = new HashSet<String>();
		for (String name : new File(System.getProperty("java.io.tmpdir")).list()) {
			if (name.startsWith("quavaza.")) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * The timeout turns a run that blocks into a failure instead of a hang.
	 */
	@Test(timeout = 30000)
	public void tralicsRunGivesXmlAndRemovesItsTempDirectory() throws Exception {
		// The temporary file is rewritten for each case and deleted in finally.
		File tex = File.createTempFile("tralics", ".tex");
		try {
			// Taken before any run, so any quavaza.* directory a run adds shows up as a
			// difference.
			Set<String> before = tempDirectories();
			Files.write(tex.toPath(), "Let $a<b$ and \\[c\\]".getBytes(StandardCharsets.UTF_8));
			// run returns the XML tralics writes, declaration and DOCTYPE included; the < in the
			// TeX comes back escaped as &lt;.
			String xml = tralics.run(tex);
			assertTrue(xml, xml.startsWith("<?xml version='1.0' encoding='UTF-8'?>\n<!DOCTYPE unknown SYSTEM 'unknown.dtd'>\n"));
			assertTrue(xml, xml.contains("<unknown><p>Let <formula type='inline'><math xmlns='http://www.w3.org/1998/Math/MathML'><mrow><mi>a</mi><mo>&lt;</mo><mi>b</mi></mrow></math>"
					+ "<texmath>$a&lt;b$</texmath></formula> and <formula type='display'><math xmlns='http://www.w3.org/1998/Math/MathML'><mi>c</mi></math>"
					+ "<texmath>\\[c\\]</texmath></formula></p></unknown>"));
			assertEquals(before, tempDirectories());

			// -verbose, among the default options, makes tralics echo more than a pipe holds
			String longText = "a".repeat(100000);
			Files.write(tex.toPath(), longText.getBytes(StandardCharsets.UTF_8));
			assertTrue(tralics.run(tex).contains("<unknown><p>" + longText + "</p></unknown>"));

			// Unbalanced braces leave tralics with no output, so run must throw rather than
			// return, and it must still remove its temporary directory.
			Files.write(tex.toPath(), "$\\frac{1$".getBytes(StandardCharsets.UTF_8));
			try {
				tralics.run(tex);
				fail("no output was written, yet run returned");
			} catch (Exception expected) {
				assertEquals(before, tempDirectories());
			}
			// A null file gives null rather than an exception.
			assertNull(tralics.run(null));
		} finally {
			tex.delete();
		}
	}
}
