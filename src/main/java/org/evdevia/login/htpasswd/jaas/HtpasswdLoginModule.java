/*
 * Checks a user name and password against an htpasswd file chosen by realm, acting as a JAAS login
 * module. initialize must run first: it keeps the subject, callback handler and options, and reads
 * the realm from the jaas.realmName option. login asks the handler for a name and password, then
 * hands them to an auth service. That service comes from a static map, keyed by realm, that all
 * module instances share. commit adds a principal to the subject only after a successful login,
 * and logout removes it again.
 */
package org.evdevia.login.htpasswd.jaas;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtpasswdLoginModule implements LoginModule {

	private static final Logger log = LoggerFactory.getLogger(HtpasswdLoginModule.class);

	private String realm;
	
	private Subject subject;
	private CallbackHandler handler;

	private Map<String, ?> options;
	private Map<String, ?> sharedState;
	
	private boolean succeeded;
	private String name;
	private HtpasswdPrincipal principal;
	
	/**
	 * One service per realm name, shared by every module instance in the JVM; a stale service is
	 * replaced in the map, not changed in place.
	 */
	private static final ConcurrentMap<String, HtpasswdAuthService> authServicesByRealm = new ConcurrentHashMap<String, HtpasswdAuthService>();
	private HtpasswdAuthService getService() throws LoginException {
		HtpasswdAuthService svc = authServicesByRealm.get(realm);
		
		if (svc == null || svc.needsUpdate()) {
			// If no service instance is associated with this realm yet or the associated one
			// needs an update, this login module creates a new service and associates it with the realm.
			
			// First initialize from local configuration data
			String etcDir = (String) options.get("htpasswd.etcDir");
			File htpasswdDir;
			if (etcDir == null) {
				String baseDir = System.getProperty("osgi.runner.etcPath");
				if (baseDir == null)
					throw new LoginException("Could not find property [htpasswd.etcDir] or system property [osgi.runner.etcPath], please chack your configuration.");
				htpasswdDir = new File(baseDir, "htpasswd.d");
			}
			else
				htpasswdDir = new File(etcDir);
			// A missing directory is only logged, and reading still goes ahead.
			if (!htpasswdDir.exists()) {
				log.warn("Htpasswd directory [{}] does not exist, check your configuration.", htpasswdDir);
			}
			
			// For example, realm web with etcDir /opt/etc resolves to /opt/etc/web.htpasswd.
			File htpasswdFile = new File(htpasswdDir, realm + ".htpasswd");
			
			log.info("Initialized htpasswd JAAS login module for realm [{}] reading from file [{}]", realm, htpasswdFile);
			
			svc = new HtpasswdAuthService();
			svc.read(htpasswdFile);
			// The new service replaces any stale entry, so later logins for this realm reuse it.
			authServicesByRealm.put(realm, svc);
		}
		
		if (svc == null || svc.needsUpdate()) {
			File htpasswdFile = svc.getHtpasswdFile();
			
			log.info("Refreshing htpasswd JAAS login module for realm [{}] reading from file [{}]", realm, htpasswdFile);
			
			svc = new HtpasswdAuthService();
			svc.read(htpasswdFile);
			authServicesByRealm.put(realm, svc);
		}
		
		return svc;
	}
	
	public HtpasswdLoginModule() {
		if (log.isDebugEnabled())
			log.debug("HtpasswdLoginModule constructed.");
	}

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String,?> sharedState, Map<String,?> options) {
		this.subject = subject;
		this.options = options;
		this.handler = callbackHandler;
		this.sharedState = sharedState;
		if (log.isDebugEnabled())
			log.debug("HtpasswdLoginModule initialized with options [{}] and shared state [{}]", options, sharedState);
		
		// The realm serves as both the map key in getService and the base of the htpasswd file
		// name.
		this.realm = (String) this.options.get("jaas.realmName");
	}

	public boolean login() throws LoginException {
		Callback[] callbacks = new Callback[2];
		callbacks[0] = new NameCallback("Name");
		callbacks[1] = new PasswordCallback("Password", false);
		
		if (log.isDebugEnabled())
			log.debug("login() called.");
		
		try {
			// The handler must fill both callbacks; IO failures and unsupported callbacks are
			// rethrown as LoginException carrying only their message.
			handler.handle(callbacks);
		} catch (IOException e) {
			throw new LoginException(e.getMessage());
		} catch (UnsupportedCallbackException e) {
			throw new LoginException(e.getMessage());
		}
		String name = ((NameCallback) callbacks[0]).getName();
		char[] password = ((PasswordCallback) callbacks[1]).getPassword();
		
		if (log.isDebugEnabled())
			log.debug("login() is checking password for user [{}].", name);
		
		HtpasswdAuthService svc = getService();
		boolean result = svc.authenticate(name, password);
		
		if (log.isDebugEnabled())
			log.debug("login() has checked password for user [{}] with result [{}].", name, result);

		// The result and name are kept for commit, which builds a principal only when succeeded is
		// true.
		succeeded = result;
		this.name = name;
		return result;
	}

	public boolean commit() throws LoginException {
		if (succeeded) {
			principal = new HtpasswdPrincipal(name, realm);
			subject.getPrincipals().add(principal);
			return true;
		}
		return false;
	}

	/**
	 * State from login is left as is, and the call always reports true.
	 */
	public boolean abort() throws LoginException {
		return true;
	}

	public boolean logout() throws LoginException {
		// Reports whether the last login succeeded, then clears the flag and removes any principal
		// commit added.
		boolean ret = succeeded;
		succeeded = false;
		if (principal != null)
			subject.getPrincipals().remove(principal);
		return ret;
	}
}
