// Stand-in for MjSip's org.zoolu.sdp.MediaDescriptor (MjSip is not served): an "m=" line with its
// own "c=" and "a=" lines.
package org.zoolu.sdp;

import java.util.Vector;

public class MediaDescriptor {

	MediaField media;
	SdpField connection;
	Vector<AttributeField> attributes = new Vector<AttributeField>();

	public MediaDescriptor(MediaField media, SdpField connection, Vector<AttributeField> attributes) {
		this.media = media;
		this.connection = connection;
		if (attributes != null) this.attributes.addAll(attributes);
	}

	public MediaField getMedia() {
		return media;
	}

	public SdpField getConnection() {
		return connection;
	}

	public Vector<AttributeField> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(media.toString());
		if (connection != null) sb.append(connection);
		for (AttributeField a : attributes) sb.append(a);
		return sb.toString();
	}
}
