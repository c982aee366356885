/*
 * Each call ignores both identifiers and returns a fresh empty reader, so one instance holds no
 * state and can serve any number of parses.
 */
package eu.quavaza.tex2mml.tools;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Answers every DTD and external entity lookup with an empty input, so that no parse reads a
 * DTD from disk or the network.
 */
public class MMLResolver implements EntityResolver {

	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
