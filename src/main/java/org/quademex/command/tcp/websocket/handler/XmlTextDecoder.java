/*
 * Text-message decoder that reads the XML payload with the injected XStream; it does not use the
 * requested type, so the resulting class comes from the XML itself.
 */
package org.quademex.command.tcp.websocket.handler;

import com.thoughtworks.xstream.XStream;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;

@ChannelHandler.Sharable
public class XmlTextDecoder extends TextMessageDecoder {

	private XStream xstream;

	public XmlTextDecoder(XStream xstream) {
		this.xstream = xstream;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Object decode(String data, Class type, Channel channel) {
		logger.trace("receive xml data from {}, xml: {}",
				channel.getRemoteAddress(), data);
		return xstream.fromXML(data);
	}

}
