// Stand-in for MjSip's org.zoolu.sdp.SessionDescriptor (MjSip is not served): an SDP text as its
// session lines (v, o, s, c, t, others) and media descriptors.
package org.zoolu.sdp;

import java.util.Vector;

public class SessionDescriptor {

	SdpField origin;
	SdpField sessionName;
	SdpField connection;
	SdpField time;
	Vector<SdpField> others = new Vector<SdpField>();
	Vector<MediaDescriptor> media = new Vector<MediaDescriptor>();

	/** A new session of owner at address, with a fresh session id. */
	public SessionDescriptor(String owner, String address) {
		this(new SdpField('o', owner + " " + (System.currentTimeMillis() & 0x7fffffff) + " 0 IN IP4 " + address),
				new SdpField('s', "Session SIP/SDP"), new SdpField('c', "IN IP4 " + address),
				new SdpField('t', "0 0"));
	}

	public SessionDescriptor(SdpField origin, SdpField sessionName, SdpField connection, SdpField time) {
		this.origin = origin;
		this.sessionName = sessionName;
		this.connection = connection;
		this.time = time;
	}

	/** Parses an SDP text (null gives an empty descriptor). */
	public SessionDescriptor(String sdp) {
		MediaDescriptor md = null;
		for (String line : (sdp == null ? "" : sdp).split("\r?\n")) {
			line = line.trim();
			if (line.length() < 2 || line.charAt(1) != '=') continue;
			char type = line.charAt(0);
			String value = line.substring(2);
			if (type == 'm') {
				md = new MediaDescriptor(new MediaField(value), null, null);
				media.add(md);
			} else if (md != null) {
				if (type == 'c') md.connection = new SdpField('c', value);
				else if (type == 'a') md.attributes.add(new AttributeField(value));
			} else if (type == 'o') origin = new SdpField(type, value);
			else if (type == 's') sessionName = new SdpField(type, value);
			else if (type == 'c') connection = new SdpField(type, value);
			else if (type == 't') time = new SdpField(type, value);
			else if (type != 'v') others.add(new SdpField(type, value));
		}
	}

	public SdpField getOrigin() {
		return origin;
	}

	public SdpField getSessionName() {
		return sessionName;
	}

	public SdpField getConnection() {
		return connection;
	}

	public SdpField getTime() {
		return time;
	}

	public SessionDescriptor addMedia(MediaField mediaField, Vector<AttributeField> attributes) {
		media.add(new MediaDescriptor(mediaField, null, attributes));
		return this;
	}

	public SessionDescriptor addMediaDescriptors(Vector<MediaDescriptor> descriptors) {
		media.addAll(descriptors);
		return this;
	}

	public Vector<MediaDescriptor> getMediaDescriptors() {
		return media;
	}

	/** The first descriptor of that media type, or null. */
	public MediaDescriptor getMediaDescriptor(String mediaType) {
		for (MediaDescriptor md : media)
			if (md.getMedia().getMedia().equals(mediaType)) return md;
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("v=0\r\n");
		for (SdpField f : new SdpField[] {origin, sessionName, connection, time})
			if (f != null) sb.append(f);
		for (SdpField f : others) sb.append(f);
		for (MediaDescriptor md : media) sb.append(md);
		return sb.toString();
	}
}
