/*
 * An immutable principal that pairs an authenticated user name with the realm its password was
 * checked against.
 */
package org.evdevia.login.htpasswd.jaas;

import java.security.Principal;

public class HtpasswdPrincipal implements Principal {

	private final String name;
	private final String realm;

	public HtpasswdPrincipal(String name, String realm) {
		this.name = name;
		this.realm = realm;
	}
	
	public String getName() {
		return name;
	}

	public String getRealm() {
		return realm;
	}
	
}
