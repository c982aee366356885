/*
 * Builds one Tralics, points it at the tralics executable under stubs, hands it to a converter,
 * then converts the whole file named by the first argument.
 */
import eu.quavaza.tex2mml.Tex2MmlAndTexMathConverter;
import eu.quavaza.tex2mml.Tralics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Converts the TeX formulas of the XML file named on the command line and prints the result,
 * with tralics taken from stubs/tralics.
 */
public class ConvertXml {
	public static void main(String[] args) throws Exception {
		Tralics tralics = new Tralics();
		// Resolved against the working directory, so the program must be started from the project
		// root.
		tralics.setProcessorLocation(new File("stubs/tralics").getAbsolutePath() + File.separator);
		tralics.setProcessorName("tralics");
		Tex2MmlAndTexMathConverter converter = new Tex2MmlAndTexMathConverter();
		converter.setTralics(tralics);
		String xml = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		System.out.println(converter.convertXml(xml));
	}
}
