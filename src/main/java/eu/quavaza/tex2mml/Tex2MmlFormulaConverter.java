/*
 * Turns a single TeX formula into MathML text by running the configured Tralics processor. The
 * one-argument convertFormula collapses dollar delimiters, writes the formula to a uniquely named
 * .tex file, hands it to Tralics.run, parses the returned XML with dom4j and takes out the math
 * element. The two-argument form delegates to TexFormula2MmlElement and picks the prefixed math
 * element from its result. The tralics field must be set through setTralics before either
 * conversion is called.
 */
package eu.quavaza.tex2mml;

import eu.quavaza.tex2mml.tools.IOTools;
import eu.quavaza.tex2mml.tools.formatQuavaZa.TexFormula2MmlElement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Random;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts TeX formulas to MathML.
 *
 */
public class Tex2MmlFormulaConverter {
	
	private static final Logger log = LoggerFactory.getLogger(Tex2MmlFormulaConverter.class);
	
	/**
	 * Processor used by the conversions; it stays null until setTralics is called.
	 */
	Tralics tralics;
	
	public void setTralics(Tralics tralics) {
		this.tralics = tralics;
	}
	
    /**
     * @param formula - formula in LaTeX
     * @return converted formula in MathML in String
     * @throws Exception 
     */
    public String convertFormula(String formula) throws Exception {
    	
    	formula=prepare(formula);
    	
    	String result = null;
     
        log.info("creating temp file...");
        // The tex2mml folder under the system temp directory is made on demand; mkdirs returns
        // false when it already exists, and that result is not needed.
        File tempDir = new File(System.getProperty("java.io.tmpdir") + File.separator + "tex2mml");
        tempDir.mkdirs();
        File texFile = createTexFile(tempDir.getAbsolutePath(), formula);
        
        try {
        	//convert tex to  mathml
        	log.info("running tralics...");
        	String stringXml = tralics.run(texFile);
        	
        	//extract mathml
        	SAXReader reader = new SAXReader();
        	
        	// The doctype line is removed before parsing so the reader does not try to load
        	// unknown.dtd.
        	String stringXmlWithoutDoctype = stringXml.replace("<!DOCTYPE unknown SYSTEM 'unknown.dtd'>", "");
        	StringReader sr = new StringReader(stringXmlWithoutDoctype);
        	
        	Document doc = null;
        	
        	try {
        		doc = reader.read(sr);
        	}catch(Exception e) {
        		log.error("Mml parsing problem (entnames aren't supported:" +stringXmlWithoutDoctype);
        		throw e;
        	}
        	
        	// Expects Tralics output shaped as root, then p, then formula, then math; that math
        	// subtree is serialised as the result.
        	Element elementP = doc.getRootElement().element("p");
        	Element elementFormula = elementP.element("formula");
        	Element elementMath = elementFormula.element("math");
        	result = elementMath.asXML();
        	
        	
        }finally {
        	// The .tex file is deleted whether the conversion succeeds or throws; Tralics.run
        	// removes its own output directory.
        	texFile.delete();
        }
        
        
        return result;
    }

	
	/**
	 * convertFormula - a version of convertFormula(formula) returning the
	 * &lt;prefix&gt;:math element of the transformed result
	 * without wrapping it with unknown and p elements (just the formula)    
	 * 
	 * @param formula
	 * @param prefix
	 * @return
	 * @throws TransformerException
	 * @throws Exception
	 */
	public String convertFormula(String formula, String prefix) throws TransformerException, Exception {
		TexFormula2MmlElement t2m = new TexFormula2MmlElement(tralics);
		Node convert = t2m.convertPrefix(formula, prefix);
		// Children of alternatives are scanned and the last one named prefix plus ":math" wins;
		// with prefix "mml" only an element named "mml:math" matches, and null is returned when
		// none does.
		String xPath = "/unknown/inline-formula/alternatives/*";
		String str = null;
	    NodeList nodeList = XPathAPI.selectNodeList(convert, xPath);
	    for (int i = 0; i < nodeList.getLength(); i++) {
	    	if (nodeList.item(i).getNodeName().equals(prefix+":math")) {
	    		str = IOTools.nodeToString(nodeList.item(i));
	    	}
	    }
		
		return str;
	}

    
    private File createTexFile(String directoryPath, String formula) throws IOException {
        Date date = new Date();
        long time = date.getTime();
        // The file name joins the current millisecond count with a zero-padded nine-digit random
        // number, e.g. random 42 gives "000000042", so names from separate calls are unlikely to
        // clash in the shared folder.
        String rand = String.format("%09d", new Random().nextInt(999999999));
        String name = String.valueOf(time).concat(rand);
        File texFile = new File(directoryPath + File.separator + name + ".tex");

        // Written as UTF-8 to match the -utf8 option in the default Tralics parameters.
        FileWriter fstream = new FileWriter(texFile.getAbsolutePath(), StandardCharsets.UTF_8);
        BufferedWriter out = new BufferedWriter(fstream);
        out.write(formula);
        out.close();
        return texFile;
    }
    
    private String prepare(String formula) {
    	// Collapses any run of two or more dollar signs into one, so "$$x^2$$" becomes "$x^2$" and
    	// display delimiters turn into inline ones.
    	return formula.replaceAll("\\${2,}", "\\$");
    }
    
}
