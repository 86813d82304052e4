/*
 * Persists one work request under an ActionKey built from name and host. A new action is
 * REQUESTED, and finish sets COMPLETE or FAILED-reason together with the complete flag and time.
 * Nothing reaches the store until store() is called. The static queries read every action through
 * one cursor and filter in memory, and the print methods write one "!"-separated line per match.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.entity.entitykey.ActionKey;

/**
 * A stored request for work (inventory, collection, scan ...). ActionHandler runs those that are
 * REQUESTED; a finished one is COMPLETE and a failed one FAILED-&lt;reason&gt;.
 */
@Entity
public class Action {

	@PrimaryKey
	private ActionKey key;
	private String actionRequestClient;
	private String actionRequestArgs;
	private String actionStatus;
	private boolean actionComplete;
	private Date actionCompleteTime;
	private ArrayList<HashMap<String, String>> metadata;

	/**
	 * The persistence layer needs a no-argument constructor to rebuild stored records.
	 */
	private Action() {}

	public Action(String name, String host, String client, String args) {
		key = new ActionKey(name, host);
		actionRequestClient = client;
		actionRequestArgs = args;
		actionStatus = "REQUESTED";
	}

	public void store() {
		// put replaces any stored action with the same key, so each call saves the whole current
		// state.
		new ActionDA().pIdx.put(this);
	}

	public ActionKey getKey() {
		return key;
	}

	public String getActionName() {
		return key.getActionName();
	}

	public String getActionRequestClient() {
		return actionRequestClient;
	}

	/** The request's arguments, "" for a request sent without any. */
	public String getActionRequestArgs() {
		return actionRequestArgs == null ? "" : actionRequestArgs;
	}

	public String getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(String status) {
		actionStatus = status;
	}

	public Date getActionCompleteTime() {
		return actionCompleteTime;
	}

	public void setActionCompleteTime(Date time) {
		actionCompleteTime = time;
	}

	/**
	 * Sets only the flag; the status and completion time stay as they were.
	 */
	public void setActionComplete(Boolean complete) {
		actionComplete = complete;
	}

	public void setActionComplete() {
		finish("COMPLETE");
	}

	public void setActionFailed(String reason) {
		// Example: setActionFailed("disk full") sets the status to "FAILED-disk full".
		finish("FAILED-" + reason);
	}

	private void finish(String status) {
		actionStatus = status;
		actionComplete = true;
		actionCompleteTime = new Date();
	}

	/** Values are kept as text (Dates and lists as their toString), nulls as null. */
	public void setMetadata(List<? extends Map<String, ?>> list) {
		// Replaces any earlier metadata instead of appending to it.
		metadata = new ArrayList<>();
		for (Map<String, ?> m : list) {
			HashMap<String, String> copy = new HashMap<>();
			// A Date value is stored as its toString text and read back as a String.
			m.forEach((k, v) -> copy.put(k, v == null ? null : v.toString()));
			metadata.add(copy);
		}
	}

	public List<Map<String, String>> getMetadata() {
		// Returns a new list on each call, but the maps in it are the stored ones.
		return metadata == null ? null : new ArrayList<>(metadata);
	}

	private boolean isCollection() {
		return getActionName().equals("startdiagcollection");
	}

	private String collectionId() {
		// Takes the text after the last colon: args "a:b:xyz" give "xyz". With no colon,
		// lastIndexOf is -1 and the whole argument string is returned.
		return actionRequestArgs.substring(actionRequestArgs.lastIndexOf(':') + 1);
	}

	private static List<Action> find(Predicate<Action> filter) {
		List<Action> result = new ArrayList<>();
		// READ_UNCOMMITTED reads without waiting on locks held by other writers and may see
		// changes not yet committed; the cursor is closed when the block ends.
		try (EntityCursor<Action> c = new ActionDA().pIdx.entities(null, CursorConfig.READ_UNCOMMITTED)) {
			for (Action a : c)
				if (filter.test(a))
					result.add(a);
		}
		return result;
	}

	/** Actions with the given status whose name equals name, or starts with it when prefix is true. */
	public static List<Action> getAction(String name, String status, boolean prefix) {
		// The name match is case-sensitive; the status match is not.
		return find(a -> (prefix ? a.getActionName().startsWith(name) : a.getActionName().equals(name))
				&& a.actionStatus.equalsIgnoreCase(status));
	}

	/** Actions left RUNNING or INTERRUPTED by an earlier run of the daemon. */
	public static List<Action> getIncompleteActions() {
		return find(a -> a.actionStatus.equals("RUNNING") || a.actionStatus.equals("INTERRUPTED"));
	}

	public static void setActionsInterrupted() {
		// The matching list is gathered first, and each action is stored after the cursor has
		// closed, so getIncompleteActions later returns them as INTERRUPTED.
		for (Action a : find(a -> a.actionStatus.equals("RUNNING"))) {
			a.actionStatus = "INTERRUPTED";
			a.store();
		}
	}

	/** Ids of the running collections that were started automatically (collectionType auto). */
	public static List<String> getRunningAutoCollections() {
		List<String> ids = new ArrayList<>();
		// A collection counts as auto when any of its metadata maps has collectionType "auto".
		for (Action a : find(a -> a.isCollection() && a.actionStatus.equals("RUNNING") && a.metadata != null
				&& a.metadata.stream().anyMatch(m -> "auto".equals(m.get("collectionType")))))
			ids.add(a.collectionId());
		return ids;
	}

	/** One line per action (all, or those whose arguments contain id): name!host!client!status!requested!completed!args. */
	public static void printAll(PrintWriter out, String id) {
		// A null id prints every action; otherwise the arguments are matched by plain substring.
		for (Action a : find(a -> id == null || a.getActionRequestArgs().contains(id)))
			out.println(a.getActionName() + "!" + a.key.getActionRequestHost() + "!" + a.actionRequestClient + "!"
					+ a.actionStatus + "!" + new Date(a.key.getActionRequestTime()) + "!" + a.actionCompleteTime + "!"
					+ a.actionRequestArgs);
	}

	/** One line per REQUESTED or RUNNING collection: host!collectionId!status!requested. */
	public static void getOngoingCollections(PrintWriter out) {
		for (Action a : find(a -> a.isCollection() && (a.actionStatus.equals("REQUESTED") || a.actionStatus.equals("RUNNING"))))
			out.println(a.key.getActionRequestHost() + "!" + a.collectionId() + "!" + a.actionStatus + "!"
					+ new Date(a.key.getActionRequestTime()));
	}

	/** host!collectionId!status for the collection actions of that id. */
	public static void getCollectionStatus(PrintWriter out, String collectionId) {
		// Matches only startdiagcollection actions whose id after the last colon equals
		// collectionId exactly.
		for (Action a : find(a -> a.isCollection() && a.collectionId().equals(collectionId)))
			out.println(a.key.getActionRequestHost() + "!" + collectionId + "!" + a.actionStatus);
	}
}
