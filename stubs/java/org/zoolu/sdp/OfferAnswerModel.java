// Stand-in for MjSip's org.zoolu.sdp.OfferAnswerModel (MjSip is not served): the answer to an offer.
package org.zoolu.sdp;

import java.util.Vector;

public class OfferAnswerModel {

	/**
	 * Local's session lines and, for each local media type the remote also has, the local formats
	 * (and their rtpmap/fmtp lines) that the remote also offers; other local attributes are kept.
	 */
	public static SessionDescriptor makeSessionDescriptorProduct(SessionDescriptor local, SessionDescriptor remote) {
		SessionDescriptor sdp = new SessionDescriptor(local.getOrigin(), local.getSessionName(),
				local.getConnection(), local.getTime());
		for (MediaDescriptor md : local.getMediaDescriptors()) {
			MediaField m = md.getMedia();
			MediaDescriptor remoteMd = remote.getMediaDescriptor(m.getMedia());
			if (remoteMd == null) continue;
			Vector<String> remoteFormats = remoteMd.getMedia().getFormatList();
			Vector<String> formats = new Vector<String>();
			for (String f : m.getFormatList())
				if (remoteFormats.contains(f)) formats.add(f);
			if (formats.isEmpty()) continue;
			Vector<AttributeField> attributes = new Vector<AttributeField>();
			for (AttributeField a : md.getAttributes()) {
				String name = a.getAttributeName();
				String value = a.getAttributeValue();
				if ((name.equals("rtpmap") || name.equals("fmtp")) && value != null
						&& !formats.contains(value.trim().split("\\s+")[0])) continue;
				attributes.add(a);
			}
			sdp.getMediaDescriptors().add(new MediaDescriptor(
					new MediaField(m.getMedia(), m.getPort(), 0, m.getTransport(), formats),
					md.getConnection(), attributes));
		}
		return sdp;
	}
}
