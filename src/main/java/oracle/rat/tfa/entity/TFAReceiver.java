/*
 * Berkeley DB entity for a receiver or collector node, keyed by name, with every other property
 * kept as a string in an attribute map. The constructors chain to set group and hostkey first and
 * then add port, load or credentials. A null value leaves an attribute unset. The static methods
 * scan all records with an uncommitted-read cursor. They filter by group or drop this host's own
 * record, print the records in several formats, or load ports and host keys into global lookup
 * maps.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.DbManager;

/**
 * A receiver or collector node known to this one, kept as named attributes: receivername, group,
 * load, port, hostkey, username, pass, type. Version 3: the tfaHomeDir field of versions 1 and 2 is
 * gone.
 */
@Entity(version = 3)
public class TFAReceiver {

	@PrimaryKey
	private String receivername;
	/**
	 * Attributes are absent rather than null: setAttr removes a key whose value is null, so
	 * getAttr returns null and getAttrI returns -1 for either case.
	 */
	private Map<String, String> attrs = new HashMap<>();

	private TFAReceiver() {}

	public TFAReceiver(String receivername, String group, String hostkey) {
		this.receivername = receivername;
		setAttr("group", group);
		setAttr("hostkey", hostkey);
	}

	public TFAReceiver(String receivername, int port, String hostkey) {
		// The group is passed as null here, so records made with this constructor carry no "group"
		// attribute.
		this(receivername, null, hostkey);
		setAttr("port", Integer.toString(port));
	}

	public TFAReceiver(String receivername, String group, int port, String hostkey) {
		this(receivername, group, hostkey);
		setAttr("port", Integer.toString(port));
	}

	public TFAReceiver(String receivername, String group, int load, int port, String hostkey) {
		this(receivername, group, port, hostkey);
		setAttr("load", Integer.toString(load));
	}

	public TFAReceiver(String receivername, String username, String pass, String hostkey) {
		this(receivername, null, hostkey);
		setAttr("username", username);
		setAttr("pass", pass);
	}

	public String getAttr(String name) {
		// "receivername" is answered from the primary key, so callers can ask for every property
		// by name.
		return name.equals("receivername") ? receivername : attrs.get(name);
	}

	/** The attribute as a number, -1 when it is not set. */
	public int getAttrI(String name) {
		String v = getAttr(name);
		// The value is trimmed before parsing, so " 42 " gives 42; a value that is not a number
		// throws NumberFormatException.
		return v == null ? -1 : Integer.parseInt(v.trim());
	}

	/** Sets an attribute; a null value removes it. */
	public void setAttr(String name, String value) {
		if (value == null)
			attrs.remove(name);
		else
			attrs.put(name, value);
	}

	public void store() {
		DbManager.getInstance().getAllEntities(TFAReceiver.class).put(this);
	}

	private static List<TFAReceiver> all() {
		List<TFAReceiver> list = new ArrayList<>();
		// Uncommitted reads take no locks and may include records that are not yet committed. The
		// list follows primary-key order.
		try (EntityCursor<TFAReceiver> c = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities(null, CursorConfig.READ_UNCOMMITTED)) {
			for (TFAReceiver r : c)
				list.add(r);
		}
		return list;
	}

	public static TFAReceiver getReceiverEntityByHost(String host) {
		return DbManager.getInstance().getAllEntities(TFAReceiver.class).get(host);
	}

	/** The records of the given group, or all records when group is null. */
	public static List<TFAReceiver> getClients(String group) {
		List<TFAReceiver> list = all();
		if (group != null)
			list.removeIf(r -> !group.equals(r.getAttr("group")));
		return list;
	}

	/** The records of nodes other than this host (its own registration as a receiver is no client). */
	private static List<TFAReceiver> others() {
		// The comparison ignores case, so a record stored as "NODE1" is excluded when the reported
		// name is "node1".
		String me = new Host().getHostname();
		List<TFAReceiver> list = all();
		list.removeIf(r -> r.receivername.equalsIgnoreCase(me));
		return list;
	}

	public static int getClientsCount() {
		return others().size();
	}

	/** The distinct groups of the records, in key order. */
	public static List<String> getGroups() throws DatabaseException {
		List<String> groups = new ArrayList<>();
		for (TFAReceiver r : all()) {
			String g = r.getAttr("group");
			// Groups are kept in the order they first appear while scanning in key order; records
			// without a group are skipped.
			if (g != null && !groups.contains(g))
				groups.add(g);
		}
		return groups;
	}

	/** Loads the stored ports into Global's port mapping, or the host keys into RGlobal.collectorKeys. */
	public static void loadRObjectsData(String what) {
		// An existing mapping is updated in place, so entries from records that are gone stay in
		// it. An argument other than "port" or "hostkey" changes nothing.
		Map<String, Integer> ports = Global.getPortMapping() == null ? new HashMap<>() : Global.getPortMapping();
		for (TFAReceiver r : all()) {
			if (what.equals("port") && r.getAttrI("port") != -1)
				ports.put(r.receivername, r.getAttrI("port"));
			else if (what.equals("hostkey") && r.getAttr("hostkey") != null)
				RGlobal.collectorKeys.put(r.receivername, r.getAttr("hostkey"));
		}
		if (what.equals("port"))
			Global.setPortMapping(ports);
	}

	/**
	 * One line per record of another node: name, or with longList name!group!port!load!type. In
	 * collector mode these are the receivers, in receiver mode the collectors, so mode selects nothing.
	 */
	public static void printAll(PrintWriter out, String mode, boolean longList) {
		for (TFAReceiver r : others())
			out.println(longList ? r.receivername + "!" + r.getAttr("group") + "!" + r.getAttr("port") + "!"
					+ r.getAttr("load") + "!" + r.getAttr("type") : r.receivername);
	}

	/**
	 * "Receiver Object : name~group=..~load=..~port=.." for the named record or "All"; "showtype" adds
	 * ~type=.., and "full" (the pull between nodes) adds ~hostkey=.. .
	 */
	public static void printRObjects(PrintWriter out, String name, String type) {
		for (TFAReceiver r : all()) {
			if (!name.equals("All") && !name.equals(r.receivername))
				continue;
			String line = "Receiver Object : " + r.receivername + "~group=" + r.getAttr("group") + "~load="
					+ Math.max(0, r.getAttrI("load")) + "~port=" + r.getAttrI("port");
			if (type.equals("showtype"))
				line += "~type=" + r.getAttr("type");
			if (type.equals("full"))
				line += "~hostkey=" + r.getAttr("hostkey");
			out.println(line);
		}
	}
}
