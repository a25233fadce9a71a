/*
 * A handle for one session id that can remove itself from the SessionManager that created it.
 */
package org.quademex.command.session;

public class Session {

	private final String id;

	private final SessionManager manager;

	Session(String id, SessionManager manager) {
		this.id = id;
		this.manager = manager;
	}

	public String getId() {
		return id;
	}

	public void invalidate() {
		manager.remove(this);
	}

}
