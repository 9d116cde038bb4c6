package pl.obrodex.ariadna.util;

import java.util.Vector;

import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.resources.ResourceReader;

/**
 * Text helpers that CLDC lacks: bundled resources as text, splitting, and the guide's language.
 */
public class TextUtils {

	/**
	 * The whole text of a bundled resource, e.g. "/audio"; null when it cannot be read.
	 */
	public static String readToEnd(String resource) {
		return ResourceReader.read(resource);
	}

	/**
	 * Splits on every occurrence of separator; empty pieces are kept, so "a||b" on "|" gives "a",
	 * "" and "b".
	 */
	public static String[] expandString(String str, String separator) {
		Vector pieces = new Vector();
		int from = 0;
		int to;
		// With no separator the result is one piece, the whole string. A trailing separator adds a
		// final "" piece, so "a|" gives "a" and "".
		while ((to = str.indexOf(separator, from)) != -1) {
			pieces.addElement(str.substring(from, to));
			from = to + separator.length();
		}
		pieces.addElement(str.substring(from));
		String[] res = new String[pieces.size()];
		pieces.copyInto(res);
		return res;
	}

	/**
	 * "pl" on a phone set to Polish, "en" on any other.
	 */
	public static String getLanguageVersion(EventHandler eventHandler) {
		String locale = System.getProperty("microedition.locale");
		// A missing locale property gives "en". The check ignores case and whatever follows "pl",
		// so "PL-pl" and "pl_PL" both give "pl".
		return locale != null && locale.toLowerCase().startsWith("pl") ? "pl" : "en";
	}
}
