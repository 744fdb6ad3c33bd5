/*
 * Drives HtpasswdLoginModule through a LoginContext backed by an in-memory Configuration that
 * holds one REQUIRED entry. The cases cover the accepted password formats, where the file is
 * looked up, and the rereading of a changed file. Because the module caches per realm, each case
 * uses its own realm.
 */
package org.evdevia.login.htpasswd.jaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each case logs in through JAAS with its own realm, since the module caches one service per realm.
 */
public class HtpasswdLoginModuleTest {

	/**
	 * The cases rely on a realm named web being answered from web.htpasswd in this file's
	 * directory, when that directory is given as etcDir.
	 */
	private static final File EXAMPLE = new File("example/htpasswd.d/web.htpasswd");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A null etcDir leaves the option out, so the module must fall back on the osgi.runner.etcPath
	 * property. A failed login propagates as LoginException.
	 */
	private static LoginContext login(String realm, String etcDir, final String name, final String password) throws LoginException {
		final Map<String, String> options = new HashMap<String, String>();
		options.put("jaas.realmName", realm);
		if (etcDir != null)
			options.put("htpasswd.etcDir", etcDir);
		Configuration configuration = new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String entry) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(HtpasswdLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED, options) };
			}
		};
		// The handler assumes the module asks for the name first and the password second.
		CallbackHandler handler = callbacks -> {
			((NameCallback) callbacks[0]).setName(name);
			((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
		};
		LoginContext context = new LoginContext("test", new Subject(), handler, configuration);
		context.login();
		return context;
	}

	@Test
	public void eachFormatLogsInTheRightPasswordOnly() throws Exception {
		// Each pair must match a user of the example file.
		String[][] users = { { "alice", "apple" }, { "bob", "banana" }, { "carol", "cherry" }, { "dave", "date" } };
		for (String[] user : users) {
			LoginContext context = login("web", EXAMPLE.getParent(), user[0], user[1]);
			HtpasswdPrincipal principal = context.getSubject().getPrincipals(HtpasswdPrincipal.class).iterator().next();
			assertEquals(user[0], principal.getName());
			assertEquals("web", principal.getRealm());
			context.logout();
			// Logout must remove every principal that login added.
			assertTrue(context.getSubject().getPrincipals().isEmpty());
			// The user name is the failure message, which identifies the user whose wrong password
			// was accepted.
			assertThrows(user[0], LoginException.class, () -> login("web", EXAMPLE.getParent(), user[0], "wrong"));
		}
		assertThrows(LoginException.class, () -> login("web", EXAMPLE.getParent(), "nobody", "apple"));
	}

	@Test
	public void fileIsFoundUnderEtcPathOrFails() throws Exception {
		// With neither the option nor the property set, the error must name htpasswd.etcDir.
		System.clearProperty("osgi.runner.etcPath");
		assertTrue(assertThrows(LoginException.class, () -> login("unset", null, "alice", "apple")).getMessage().contains("htpasswd.etcDir"));
		// The directory exists but holds no missing.htpasswd, so login fails.
		assertThrows(LoginException.class, () -> login("missing", folder.getRoot().getPath(), "alice", "apple"));

		Files.copy(EXAMPLE.toPath(), new File(folder.newFolder("htpasswd.d"), "etc.htpasswd").toPath());
		// With the property set, the file is expected at <etcPath>/htpasswd.d/<realm>.htpasswd.
		System.setProperty("osgi.runner.etcPath", folder.getRoot().getPath());
		try {
			login("etc", null, "alice", "apple");
		} finally {
			// Clearing the property keeps later cases from inheriting it.
			System.clearProperty("osgi.runner.etcPath");
		}
	}

	@Test
	public void changedFileIsReadAgain() throws Exception {
		List<String> lines = Files.readAllLines(EXAMPLE.toPath());
		File file = new File(folder.getRoot(), "changed.htpasswd");
		Files.write(file.toPath(), lines.subList(0, 1));
		login("changed", folder.getRoot().getPath(), "alice", "apple");

		// The example's second line, bob's, is renamed so that alice's password becomes banana.
		Files.write(file.toPath(), Collections.singletonList(lines.get(1).replace("bob:", "alice:")));
		// Shifting the modification time back ten seconds makes it differ from the recorded value,
		// even when both writes land within the file system's timestamp granularity.
		file.setLastModified(file.lastModified() - 10000);
		login("changed", folder.getRoot().getPath(), "alice", "banana");
		// The old password must now fail, which shows the first contents were dropped.
		assertThrows(LoginException.class, () -> login("changed", folder.getRoot().getPath(), "alice", "apple"));
	}
}
