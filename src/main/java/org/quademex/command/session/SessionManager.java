/*
 * Holds sessions by id in a concurrent map and gives out one shared Session per id. When create is
 * false, an unknown id returns null.
 */
package org.quademex.command.session;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SessionManager {

	private final ConcurrentMap<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	public Session getSession(String id, boolean create) {
		Session session = sessions.get(id);
		if (session == null && create) {
			Session created = new Session(id, this);
			// If two threads race here, putIfAbsent keeps the first stored instance and this
			// thread's new one is dropped, so every caller gets the same Session.
			session = sessions.putIfAbsent(id, created);
			if (session == null) {
				session = created;
			}
		}
		return session;
	}

	void remove(Session session) {
		// The two-argument remove deletes the entry only if it still maps to this exact instance.
		sessions.remove(session.getId(), session);
	}

}
