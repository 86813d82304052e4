/*
 * Berkeley DB entity for one node of this daemon's cluster, keyed by host name, with its user,
 * pass and home directory. The static methods read only the primary keys, as host names, and print
 * them for a console listing, or as lines for a handler tagged with this cluster's name and a
 * caller-supplied host key.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;

/** A node of this daemon's cluster. Version 1: the field "password" of version 0 is now "pass". */
@Entity(version = 1)
public class TFAHost {

	@PrimaryKey
	private String hostname;
	private String username;
	private String pass;
	private String tfaHome;

	/**
	 * Berkeley DB's persistence layer needs this no-argument constructor to create instances when
	 * it reads records.
	 */
	private TFAHost() {}

	public TFAHost(String hostname, String username, String pass, String tfaHome) {
		this.hostname = hostname;
		this.username = username;
		this.pass = pass;
		this.tfaHome = tfaHome;
	}

	public String getHostname() {
		return hostname;
	}

	public static List<String> getHostsInTFA() {
		List<String> hosts = new ArrayList<>();
		// The key cursor uses READ_UNCOMMITTED, so it takes no read locks and can see writes that
		// are not yet committed. Try-with-resources closes it, since an open cursor holds database
		// resources. Names come back in key (string) order.
		try (EntityCursor<String> c = DbManager.getInstance().getAllEntities(TFAHost.class).keys(null, CursorConfig.READ_UNCOMMITTED)) {
			for (String h : c)
				hosts.add(h);
		}
		return hosts;
	}

	/** "Host Name : h" for each node. */
	public static void printAll(PrintWriter out) {
		for (String h : getHostsInTFA())
			out.println("Host Name : " + h);
	}

	/** For each node: prefix~node=h~group=&lt;this cluster&gt;~hostkey=key, as addCollectorNode reads it. */
	public static void printAllToMHandler(PrintWriter out, String prefix, String key) {
		String group = Properties.getCName();
		for (String h : getHostsInTFA())
			out.println(prefix + "~node=" + h + "~group=" + group + "~hostkey=" + key);
	}
}
