/*
 * Tracks open channels and the session id bound to each, and expires sessions once their channels
 * are gone. A channel enters with an empty id through addChannel and gets a real id through
 * sessionCreated. Closing a channel that had an id schedules a check, and that check invalidates
 * the session only if no other channel holds the id after the grace delay. A loop on the shared
 * ThreadPool sweeps every three minutes for channels that closed without passing through
 * closeChannel.
 */
package org.quademex.command.tcp.support;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.quademex.command.session.Session;
import org.quademex.command.session.SessionManager;
import org.quademex.core.tool.ThreadPool;
import org.quademex.core.tool.TryFreeTask;
import org.quademex.core.util.StringUtils;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionManager {

	private static final Logger logger = LoggerFactory
			.getLogger(ConnectionManager.class);

	// key=channel, value=session id
	private final ConcurrentMap<Channel, String> connectedChannelMap = new ConcurrentHashMap<Channel, String>();

	/**
	 * This is three minutes in seconds (180), used both as the sweep interval and as the default
	 * grace delay.
	 */
	private final static long ExpiredSessionDelay = TimeUnit.MINUTES
			.toSeconds(3);

	/**
	 * Runs only the delayed invalidation tasks; the sweep loop runs on ThreadPool instead.
	 */
	private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(
			2, new ThreadFactoryBuilder().setNameFormat("connection-checker-%d")
					.build());

	private SessionManager sessionManager;

	private long expiredSessionAfterSeconds = ExpiredSessionDelay;

	/**
	 * Declared after ExpiredSessionDelay, so the instance initializer reads 180 rather than a
	 * not-yet-set 0.
	 */
	private final static ConnectionManager instance = new ConnectionManager();

	private ConnectionManager() {
		createChannelCheckJob();
	}

	public static ConnectionManager getInstance() {
		return instance;
	}

	public void sessionCreated(String sessionId, Channel channel) {
		if (StringUtils.isEmpty(sessionId)) {
			return;
		}

		// put overwrites any earlier id, so this also rebinds a channel to a new session.
		if (channel != null) {
			// add session id once for session get
			connectedChannelMap.put(channel, sessionId);
		}
	}

	public void sessionExpired(String sessionId) {
		if (StringUtils.isEmpty(sessionId)) {
			return;
		}

		List<Channel> list = channelList(sessionId);
		for (Channel channel : list) {
			// Passing true skips scheduling another invalidation for a session that is already
			// expiring.
			closeChannel(channel, true, "session expired. id: " + sessionId);
		}
	}

	public String channelSessionId(Channel channel) {
		return connectedChannelMap.get(channel);
	}

	public void updateChannelSessionId(final Channel channel,
			final String sessionId) {
		sessionCreated(sessionId, channel);
	}

	public void addChannel(Channel channel) {
		if (channel == null) {
			return;
		}

		logger.trace("client connected. remote: {}", channel);
		// putIfAbsent keeps any session id already bound to this channel.
		connectedChannelMap.putIfAbsent(channel, "");
	}

	public void closeChannel(Channel channel, String reason) {
		closeChannel(channel, false, reason);
	}

	public void closeChannel(final Channel channel, boolean sessionExpired,
			String reason) {
		if (channel == null) {
			return;
		}

		logger.trace("disconnect client. remote address: {}, reason: {}",
				channel, reason);

		// Because the entry is removed first, a repeat close finds no id and schedules nothing.
		final String sessionId = connectedChannelMap.remove(channel);
		try {
			channel.close();
		} catch (Exception ignored) {
		}

		if (sessionExpired) {
			return;
		}

		if (StringUtils.isEmpty(sessionId)) {
			return;
		}

		// session 过期
		Runnable task = new TryFreeTask() {

			@Override
			protected void call() throws Exception {
				invalidSession(sessionId);
			}

		};
		// Example: with the default delay, a session whose only channel closes is invalidated 180
		// seconds later, unless a new channel has been bound to the same id by then.
		executor.schedule(task, expiredSessionAfterSeconds, TimeUnit.SECONDS);
	}

	private void invalidSession(String sessionId) {
		if (StringUtils.notEmpty(sessionId) && sessionManager != null) {
			List<Channel> list = channelList(sessionId);
			if (list.isEmpty()) {
				logger.info("last channel closed, session expired, {}",
						sessionId);
				Session session = sessionManager.getSession(sessionId, false);
				if (session != null) {
					session.invalidate();
				}
			}
		}
	}

	/**
	 * Unlike channelList, this returns null rather than an empty list for an empty id.
	 */
	public List<Channel> findChannelsBySession(String sessionId) {
		if (StringUtils.isEmpty(sessionId)) {
			return null;
		}

		return channelList(sessionId);
	}

	public List<Channel> allChannels() {
		return new ArrayList<Channel>(connectedChannelMap.keySet());
	}

	public int connectedCount() {
		return connectedChannelMap.size();
	}

	public int sessionCount() {
		// Example: channels mapped to "s1", "s1" and "" count as one session.
		Set<String> sessionIds = new HashSet<String>(connectedChannelMap.values());
		sessionIds.remove("");
		return sessionIds.size();
	}

	private List<Channel> channelList(String sessionId) {
		if (StringUtils.isEmpty(sessionId)) {
			return Collections.emptyList();
		}

		LinkedList<Channel> list = new LinkedList<Channel>();
		// This is a linear scan over all channels, because the map is keyed by channel and has no
		// reverse index.
		for (Map.Entry<Channel, String> entry : connectedChannelMap.entrySet()) {
			if (sessionId.equals(entry.getValue())) {
				list.add(entry.getKey());
			}
		}
		return list;
	}

	private void createChannelCheckJob() {
		TryFreeTask task = new TryFreeTask() {

			@Override
			protected void call() throws Exception {
				for (;;) {
					// Sleeps before each sweep, so the first check comes three minutes after
					// startup; the loop never exits.
					Thread.sleep(TimeUnit.SECONDS.toMillis(ExpiredSessionDelay));
					checkChannelStatus();
				}
			}
		};
		ThreadPool.getInstance().addTask(task);
	}

	private void checkChannelStatus() {
		final List<Channel> list = allChannels();
		for (final Channel channel : list) {
			if (!channel.isOpen()) {
				// Removes the entry and, if it had an id, starts the grace-period invalidation.
				closeChannel(channel, "channel already closed, clean up");
			}
		}
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void setExpiredSessionAfterSeconds(long seconds) {
		// Clamps the value to at least one second, so 0 or -5 both become 1; only closes scheduled
		// afterwards use the new value.
		if (seconds <= 1) {
			seconds = 1;
		}
		this.expiredSessionAfterSeconds = seconds;
	}

}
