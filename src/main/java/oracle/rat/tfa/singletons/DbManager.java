/*
 * Creates the single DbManager on first use, which opens the environment and store at once;
 * closeConnections() and openConnections() can later close and reopen them. The fields are
 * volatile, so the unsynchronized getters see the latest open or close. After closeConnections()
 * the getters return null, and getAllEntities() fails until openConnections() runs again.
 */
package oracle.rat.tfa.singletons;

import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Holds the daemon's one JE environment and entity store. They are opened through DbGet.setup(), so
 * the directory, the store name and the class mutations are the ones DbGet uses.
 */
public class DbManager {

	private static DbManager instance;
	private final DbGet dbGet = new DbGet();
	private volatile Environment environment;
	private volatile EntityStore store;

	private DbManager() {
		openConnections();
	}

	/** Opens the environment on first use; an open failure (e.g. a locked environment) is thrown. */
	public static synchronized DbManager getInstance() {
		if (instance == null)
			instance = new DbManager();
		return instance;
	}

	public synchronized void openConnections() {
		// Creates the database home if it is missing, before setup() opens the environment.
		Properties.dbHome.mkdirs();
		dbGet.setup();
		environment = dbGet.getEnvmnt();
		store = dbGet.getStore();
		TFACLogger.logger.info("BDB environment opened at " + Properties.dbHome);
	}

	public synchronized void closeConnections() {
		// The store is closed before the environment that holds it. An exception from either is
		// logged, and both references are still cleared.
		try {
			if (store != null)
				store.close();
			if (environment != null)
				environment.close();
		} catch (Exception e) {
			TFACLogger.logger.error("DbManager : Exception while closing BDB : " + e.getMessage());
		}
		store = null;
		environment = null;
	}

	public boolean isEnvironmentValid() {
		Environment env = environment;
		// Copied to a local so a concurrent close cannot clear the field between the null check
		// and isValid().
		return env != null && env.isValid();
	}

	public Environment getEnvironment() {
		return environment;
	}

	public EntityStore getEntityStore() {
		return store;
	}

	public DbGet getDbGet() {
		return dbGet;
	}

	/** The primary index of an entity class keyed by a String. */
	public <E> PrimaryIndex<String, E> getAllEntities(Class<E> entityClass) {
		return store.getPrimaryIndex(String.class, entityClass);
	}
}
