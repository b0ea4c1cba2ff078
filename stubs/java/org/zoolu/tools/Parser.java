// Stand-in for MjSip's org.zoolu.tools.Parser (MjSip is not served): reads white-space separated words.
package org.zoolu.tools;

public class Parser {

	private final String str;
	private int index = 0;

	public Parser(String str) {
		this.str = str;
	}

	/** Skips the next word. */
	public Parser skipString() {
		getString();
		return this;
	}

	/** Returns the next word, or "" at the end. */
	public String getString() {
		while (index < str.length() && Character.isWhitespace(str.charAt(index))) index++;
		int begin = index;
		while (index < str.length() && !Character.isWhitespace(str.charAt(index))) index++;
		return str.substring(begin, index);
	}
}
