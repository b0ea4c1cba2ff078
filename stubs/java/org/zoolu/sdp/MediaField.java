// Stand-in for MjSip's org.zoolu.sdp.MediaField (MjSip is not served): an "m=" line.
package org.zoolu.sdp;

import java.util.Arrays;
import java.util.Vector;

public class MediaField extends SdpField {

	public MediaField(String media, int port, int n, String transport, Vector<String> formats) {
		super('m', media + " " + port + (n > 1 ? "/" + n : "") + " " + transport
				+ (formats.isEmpty() ? "" : " " + String.join(" ", formats)));
	}

	MediaField(String line) {
		super('m', line);
	}

	public String getMedia() {
		return word(0);
	}

	public int getPort() {
		String port = word(1);
		int i = port.indexOf('/');
		return Integer.parseInt(i < 0 ? port : port.substring(0, i));
	}

	public String getTransport() {
		return word(2);
	}

	/** The payload formats of the line, in order. */
	public Vector<String> getFormatList() {
		String[] words = value.trim().split("\\s+");
		return new Vector<String>(Arrays.asList(words).subList(Math.min(3, words.length), words.length));
	}

	private String word(int i) {
		String[] words = value.trim().split("\\s+");
		return i < words.length ? words[i] : "";
	}
}
