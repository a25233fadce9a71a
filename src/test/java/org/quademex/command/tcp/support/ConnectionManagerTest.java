/*
 * Tests how ConnectionManager binds channels to session ids and expires sessions. The manager is a
 * singleton shared by every test, so most tests close their channels at the end to keep counts
 * such as connectedCount right for the next test. The session manager and expiry time set by
 * expireAfterOneSecond also stay on the singleton.
 */
package org.quademex.command.tcp.support;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.junit.Test;
import org.quademex.command.session.SessionManager;

public class ConnectionManagerTest {

	private final ConnectionManager connections = ConnectionManager
			.getInstance();

	private final DefaultLocalClientChannelFactory factory = new DefaultLocalClientChannelFactory();

	private Channel newChannel() {
		// A local channel with a do-nothing handler is open but not connected, and it is
		// registered with the manager straight away.
		Channel channel = factory.newChannel(Channels
				.pipeline(new SimpleChannelUpstreamHandler()));
		connections.addChannel(channel);
		return channel;
	}

	private SessionManager expireAfterOneSecond() {
		SessionManager manager = new SessionManager();
		connections.setSessionManager(manager);
		connections.setExpiredSessionAfterSeconds(1);
		return manager;
	}

	@Test
	public void bindsChannelsToSessions() {
		Channel a = newChannel();
		Channel b = newChannel();
		Channel c = newChannel();
		// a joins through sessionCreated and b through updateChannelSessionId, and both should end
		// up under "registry".
		connections.sessionCreated("registry", a);
		connections.updateChannelSessionId(b, "registry");
		// An empty session id is expected to be recorded for the channel but not counted, so
		// sessionCount stays 1.
		connections.sessionCreated("", c);

		assertEquals("registry", connections.channelSessionId(b));
		assertEquals("", connections.channelSessionId(c));
		assertEquals(new HashSet<Channel>(Arrays.asList(a, b)),
				new HashSet<Channel>(connections.findChannelsBySession("registry")));
		assertEquals(new HashSet<Channel>(Arrays.asList(a, b, c)),
				new HashSet<Channel>(connections.allChannels()));
		assertEquals(3, connections.connectedCount());
		assertEquals(1, connections.sessionCount());

		for (Channel channel : Arrays.asList(a, b, c)) {
			connections.closeChannel(channel, "test done");
		}
		assertEquals(0, connections.connectedCount());
	}

	@Test
	public void expiresSessionAfterItsLastChannelCloses() throws Exception {
		SessionManager manager = expireAfterOneSecond();
		manager.getSession("single", true);
		manager.getSession("shared", true);
		Channel single = newChannel();
		Channel shared1 = newChannel();
		Channel shared2 = newChannel();
		connections.sessionCreated("single", single);
		connections.sessionCreated("shared", shared1);
		connections.sessionCreated("shared", shared2);

		// single loses its only channel, while shared still has shared2. Right after closing,
		// single's session should still exist, because removal waits for the expiry time.
		connections.closeChannel(single, "client left");
		connections.closeChannel(shared1, "client left");
		assertNotNull(manager.getSession("single", false));
		// Two seconds leaves a margin over the one-second expiry.
		Thread.sleep(2000);

		assertNull(manager.getSession("single", false));
		assertNotNull(manager.getSession("shared", false));
		connections.closeChannel(shared2, "test done");
	}

	@Test
	public void forcedExpiryClosesTheSessionChannels() throws Exception {
		SessionManager manager = expireAfterOneSecond();
		manager.getSession("forced", true);
		Channel a = newChannel();
		Channel b = newChannel();
		connections.sessionCreated("forced", a);
		connections.sessionCreated("forced", b);

		// Forced expiry is expected to close and unbind every channel of the session, yet the
		// SessionManager entry should remain even after the expiry time.
		connections.sessionExpired("forced");

		assertFalse(a.isOpen());
		assertFalse(b.isOpen());
		assertTrue(connections.findChannelsBySession("forced").isEmpty());
		assertNull(connections.channelSessionId(a));
		Thread.sleep(2000);
		assertNotNull(manager.getSession("forced", false));
	}

	@Test
	public void checkDropsClosedChannels() throws Exception {
		Channel open = newChannel();
		Channel closed = newChannel();
		closed.close();

		// the check loop's body, called without waiting for the loop
		Method check = ConnectionManager.class
				.getDeclaredMethod("checkChannelStatus");
		check.setAccessible(true);
		check.invoke(connections);

		// Only the open channel should remain. This assertion also relies on earlier tests leaving
		// no channels behind.
		assertEquals(Arrays.asList(open), connections.allChannels());
		connections.closeChannel(open, "test done");
	}

}
