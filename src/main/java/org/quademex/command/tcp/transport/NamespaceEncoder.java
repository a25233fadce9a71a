/*
 * Writes the cfg namespace, then '|', then the payload's string form, for example "echo|{...}", as
 * NamespaceDecoder expects.
 */
package org.quademex.command.tcp.transport;

import org.quademex.command.tcp.Transport;

public class NamespaceEncoder implements TransportEncoder {

	@Override
	public String encodeText(Transport t) throws Exception {
		return t.getCfg().getNamespace() + "|" + t.getPayload();
	}

}
