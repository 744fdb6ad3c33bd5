/*
 * Runs one JAAS login from the command line, prints the name and realm of each HtpasswdPrincipal
 * it gets, then logs out. Any LoginException ends the process with status 1.
 */
package org.evdevia.login.htpasswd.jaas;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.sun.security.auth.callback.TextCallbackHandler;

/**
 * Logs in as a JAAS application does: the system property java.security.auth.login.config names
 * the configuration file and the argument its entry.
 */
public class HtpasswdLoginExample {

	public static void main(String[] args) {
		try {
			// TextCallbackHandler prompts on the console for the name and the password.
			LoginContext context = new LoginContext(args[0], new TextCallbackHandler());
			context.login();
			for (HtpasswdPrincipal principal : context.getSubject().getPrincipals(HtpasswdPrincipal.class))
				System.out.println("Logged in as [" + principal.getName() + "] in realm [" + principal.getRealm() + "]");
			context.logout();
		} catch (LoginException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
