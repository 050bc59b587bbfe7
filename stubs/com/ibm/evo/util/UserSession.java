/*
 * Stand-in for the web framework that hosts the application (not served); only the members the
 * project calls.
 */
package com.ibm.evo.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The signed-in user's session. The host of this stand-in serves one user, so there is one session
 * for the process; signIn stands in for the framework's sign-in.
 */
public class UserSession {
	private static final UserSession instance = new UserSession();
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();
	private volatile IUserAuthInfo userAuthInfo;

	public static UserSession getInstance() {
		return instance;
	}

	public void signIn(String username, String password) {
		userAuthInfo = new IUserAuthInfo() {
			public String getUsername() {
				return username;
			}

			public String getPassword() {
				return password;
			}
		};
	}

	public IUserAuthInfo getUserAuthInfo() {
		return userAuthInfo;
	}

	public Object attr(String name) {
		return attributes.get(name);
	}

	/** Sets an attribute; null removes it. */
	public void attr(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}
}
