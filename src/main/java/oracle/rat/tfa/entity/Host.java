/*
 * Resolves the local host's names and address once, in a static initializer when the class loads,
 * so every Host instance returns the same values.
 */
package oracle.rat.tfa.entity;

import java.net.InetAddress;

/** The local host: its short and full names and its address (looked up once, not stored). */
public class Host {

	private static final String NAME;
	private static final String FULL_NAME;
	private static final String ADDRESS;

	static {
		String name, full, address;
		try {
			InetAddress local = InetAddress.getLocalHost();
			name = local.getHostName().toLowerCase();
			full = local.getCanonicalHostName().toLowerCase();
			address = local.getHostAddress();
		} catch (Exception e) {
			String env = System.getenv("HOSTNAME");
			// If the host cannot be resolved, this falls back to HOSTNAME, and then to localhost
			// with the loopback address.
			name = full = env == null || env.isEmpty() ? "localhost" : env.toLowerCase();
			address = InetAddress.getLoopbackAddress().getHostAddress();
		}
		NAME = name.split("\\.")[0];
		// The canonical name is kept only when it extends the short name, e.g. db01 and
		// db01.example.com; otherwise, such as for an address literal, the lowercased host name is
		// used.
		FULL_NAME = full.startsWith(NAME + ".") ? full : name;
		ADDRESS = address;
	}

	/** The short host name (up to the first dot). */
	public String getHostname() {
		return NAME;
	}

	public String getHostnameFull() {
		return FULL_NAME;
	}

	public String getPublicIp() {
		return ADDRESS;
	}
}
