/*
 * Renders a Transport as the key|payload text that is sent.
 */
package org.quademex.command.tcp.transport;

import org.quademex.command.tcp.Transport;

public interface TransportEncoder {

	String encodeText(Transport t) throws Exception;

}
