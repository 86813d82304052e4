/*
 * Berkeley DB entity that stores a single record: this node's topic host, port and option key.
 * getTFAMetaData reads it back as one formatted string.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/** The receiver this node sends to (topic host and port) and its option key; one record per node. */
@Entity(version = 2)
public class TFAMetaData {

	/**
	 * Every instance gets this same primary key, so store always replaces the one record and never
	 * adds a second.
	 */
	private static final String KEY = "TFAMETADATA";

	@PrimaryKey
	private String key = KEY;
	private String kopt;
	private String topic;
	private int port;

	private TFAMetaData() {}

	public TFAMetaData(String kopt, String topic, int port) {
		this.kopt = kopt;
		this.topic = topic;
		this.port = port;
	}

	public void store() {
		DbManager.getInstance().getAllEntities(TFAMetaData.class).put(this);
	}

	/** "topic:port[:kopt]", or "NONE" when no receiver is recorded. */
	public static String getTFAMetaData() {
		TFAMetaData m = DbManager.getInstance().getAllEntities(TFAMetaData.class).get(KEY);
		if (m == null)
			return "NONE";
		// For example, topic "h1", port 5000 and a null kopt give "h1:5000"; with kopt "k" the
		// result is "h1:5000:k".
		return m.topic + ":" + m.port + (m.kopt == null ? "" : ":" + m.kopt);
	}
}
