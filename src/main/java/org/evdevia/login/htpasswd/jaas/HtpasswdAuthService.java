/*
 * Loads user:hash pairs from one htpasswd file into a map and checks a password by choosing the
 * hash scheme from the stored hash's prefix. read records the file and its modification time so
 * that needsUpdate can later report a change on disk. authenticate only consults the map, so read
 * must run first.
 */
package org.evdevia.login.htpasswd.jaas;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.Md5Crypt;

import at.favre.lib.crypto.bcrypt.BCrypt;

/**
 * Checks passwords against the users of one htpasswd file, in the formats that Apache's htpasswd writes.
 */
public class HtpasswdAuthService {

	private final Map<String, String> hashesByName = new HashMap<String, String>();
	private File htpasswdFile;
	private long lastModified;

	public void read(File htpasswdFile) throws LoginException {
		this.htpasswdFile = htpasswdFile;
		// The time is taken before the lines are read, so a write made during reading still shows
		// up as a change.
		this.lastModified = htpasswdFile.lastModified();
		try {
			// Each line is user:hash; blank lines hold no colon and are skipped.
			for (String line : Files.readAllLines(htpasswdFile.toPath(), StandardCharsets.UTF_8)) {
				int colon = line.indexOf(':');
				// The name ends at the first colon and the hash keeps everything after it. For a
				// duplicate name, the later line wins.
				if (colon >= 0)
					hashesByName.put(line.substring(0, colon), line.substring(colon + 1));
			}
		} catch (IOException e) {
			// Only the message of the IOException is kept.
			throw new LoginException(e.getMessage());
		}
	}

	public File getHtpasswdFile() {
		return htpasswdFile;
	}

	public boolean needsUpdate() {
		return htpasswdFile.lastModified() != lastModified;
	}

	public boolean authenticate(String name, char[] password) {
		String hash = hashesByName.get(name);
		if (hash == null)
			return false;
		byte[] bytes = new String(password).getBytes(StandardCharsets.UTF_8);
		// The stored hash serves as salt, so a matching password reproduces the whole stored
		// string.
		if (hash.startsWith("$apr1$"))
			return hash.equals(Md5Crypt.apr1Crypt(bytes, hash));
		// This scheme is unsalted SHA-1, so the digest can be compared directly.
		if (hash.startsWith("{SHA}"))
			return hash.equals("{SHA}" + Base64.encodeBase64String(DigestUtils.sha1(bytes)));
		if (hash.startsWith("$2y$") || hash.startsWith("$2a$") || hash.startsWith("$2b$"))
			return BCrypt.verifyer().verify(password, hash).verified;
		// Any other prefix, or none, falls to crypt(3), whose algorithm is chosen by the salt
		// prefix of the stored hash.
		return hash.equals(Crypt.crypt(bytes, hash));
	}
}
