// Stand-in for MjSip's org.zoolu.sip.provider.MethodId (MjSip is not served): the key a listener is
// registered under in a SipProvider (a method name; the stand-in's calls use their Call-ID).
package org.zoolu.sip.provider;

public class MethodId {

	final String id;

	public MethodId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MethodId && ((MethodId) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
