/*
 * Turns one text message into a Transport. The shown implementations return null for text they
 * cannot map.
 */
package org.quademex.command.tcp.transport;

import org.quademex.command.tcp.Transport;
import org.jboss.netty.channel.Channel;

public interface TransportDecoder {

	Transport decode(String text, Channel channel) throws Exception;

}
