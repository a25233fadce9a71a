/*
 * Text-message encoder that serializes the outbound payload to XML with the injected XStream and
 * logs the result at trace level before the base class stores it.
 */
package org.quademex.command.tcp.websocket.handler;

import com.thoughtworks.xstream.XStream;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;

@ChannelHandler.Sharable
public class XmlTextEncoder extends TextMessageEncoder {

	private XStream xstream;

	public XmlTextEncoder(XStream xstream) {
		this.xstream = xstream;
	}

	@Override
	protected String encode(Object response, Channel channel) {
		String xml = xstream.toXML(response);
		logger.trace("send xml data to client {}, xml: {}",
				channel.getRemoteAddress(), xml);
		return xml;
	}

}
