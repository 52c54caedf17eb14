/*
 * Unchecked exception listing the offered protocols; toString appends each protocol followed by a
 * space, so protocols printing as A and B give "unsupported protocol : A B ". getProtocols returns
 * the stored array itself.
 */
package app.exceptions;

import app.model.Protocol;

public class UnsupportedProtocolException extends ProtocolException {

	private Protocol[] protocols;

	public UnsupportedProtocolException(Protocol[] protocols) {
		this.protocols = protocols;
	}

	public Protocol[] getProtocols() {
		return protocols;
	}

	public String toString() {
		StringBuffer out = new StringBuffer();
		out.append("unsupported protocol : ");
		for (Protocol p : this.protocols) {
			out.append(p).append(" ");
		}
		return out.toString();
	}
}
