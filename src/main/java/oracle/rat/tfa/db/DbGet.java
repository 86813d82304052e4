package oracle.rat.tfa.db;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.evolve.Deleter;
import com.sleepycat.persist.evolve.Mutations;
import com.sleepycat.persist.evolve.Renamer;

import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.db.DataAccessor.TFAReceiverDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.util.Properties;

/** 
 * This class provides a way to access the various TFA entities.
 * A get method exists for each different type of TFA entity. 
 */
public class DbGet {
	
	/**
	 * The environment and store stay null until one of the setup methods runs, and each call
	 * replaces them with newly opened ones.
	 */
	private Environment envmnt;
	private EntityStore store ;
	private FileEntityDA sda;
	private TFAHostDA hostda;
	private TFAReceiverDA receiverda;
	
	public DbGet() {}

	/**
	 * Opens or creates the environment under Properties.dbHome with transactions and a five-second
	 * lock wait, applying the class mutations below.
	 */
	public void setup() throws DatabaseException {

		EnvironmentConfig envConfig = new EnvironmentConfig();
		StoreConfig storeConfig = new StoreConfig();
		
		envConfig.setAllowCreate(true);
		envConfig.setLockTimeout(5, TimeUnit.SECONDS);
		envConfig.setTransactional(true);
        // A zero free-disk setting keeps no reserve of free disk space before writes are refused.
        envConfig.setConfigParam(EnvironmentConfig.FREE_DISK, "0");
		storeConfig.setAllowCreate(true);
		storeConfig.setTransactional(true);
		
		// Each mutation names a stored class and the class version it applies to, so records
		// written by older versions can still be read. A field renamer maps the old field name to
		// the new one, and a class deleter drops all stored records of that class version.
		Mutations mutations = new Mutations();
	        mutations.addRenamer(new Renamer("oracle.rat.tfa.entity.TFAHost", 0, "password", "pass"));
		mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.Repository", 0, "currentSizeMegabytes"));
		mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.Repository", 0, "currentSizeBytes"));
        	mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.Repository", 0, "isOpen"));
		mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFALog", 0));
		mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.FileCountInventorySwitch", 0));
        	mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.InventoryThreadPoolSize", 0));
		// These classes are deleted again at version 1 because a mutation covers only the one
		// version it names.
		mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFALog", 1));
		mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.FileCountInventorySwitch", 1));
        	mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.InventoryThreadPoolSize", 1));
		mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.BlackoutInfo", 0));
		// Only the field is removed here; the other TFADirectory data at these versions is kept.
		mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFADirectory", 2, "component"));
		mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFADirectory", 4, "component"));
		mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFADirectory", 5, "component"));
        	mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFAReceiver", 2, "tfaHomeDir"));
        	mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFAReceiver", 1, "tfaHomeDir"));
		mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFAMetaData", 1, "tfaHomeDir"));
		storeConfig.setMutations(mutations);
		
		// The environment must be open before the store is built on it.
		envmnt = new Environment(Properties.dbHome, envConfig);
		// Both setup methods use this store name and directory, so they open the same data.
		store = new EntityStore(envmnt, "EntityStore", storeConfig);
	
	}
	
	/** 
	 * This setup() method overloads setup(); it opens the environment and store
	 * without the lock timeout, the free disk setting and the mutations.
	 * @param  props	the TFA tfa.properties  
	 * @throws DatabaseException
	 */
	public void setup(Properties props) throws DatabaseException {

		EnvironmentConfig envConfig = new EnvironmentConfig();
		StoreConfig storeConfig = new StoreConfig();
		
		envConfig.setAllowCreate(true);
		envConfig.setTransactional(true);
		storeConfig.setAllowCreate(true);
		storeConfig.setTransactional(true);

		// This is the same directory and store name as setup().
		envmnt = new Environment(Properties.dbHome, envConfig);
		store = new EntityStore(envmnt, "EntityStore", storeConfig);
	
	}
	
	public EntityStore getStore(){
		return this.store;
	}
	
	public Environment getEnvmnt(){
		return this.envmnt;
	}
	
	
	//methods used to retrieve TFA entitys from BDB
	
	/**
	 * Find the first instance of the {@link #FileEntity} object in BDB with the given fileName as the pIdx field
	 * @param  fileName	The String fileName to be used as the pIdx field, or primary key of the {@link #FileEntity}'s BDB DB
	 * @return obj	The first instance of the {@link #FileEntity} object in BDB with the given fileName as the pIdx field,
	 * 				returns null otherwise
	 */
	public FileEntity lookupFile(String fileName){
		
		FileEntity obj = null;
		// A new accessor is built on every lookup.
		sda = new FileEntityDA();
		obj = sda.pIdx.get(fileName);
		
		//a missing key gives no record, which the call below detects.
		try {
			// Only the dereference matters here; the returned name is discarded.
			obj.getFileName();
		} catch(NullPointerException e) {
			return null;
		}
		
		return obj;
	}
	
		
	/**
	 * Find the first instance of the {@link #TFAHost} object in BDB with the given Hostname as the pIdx field
	 * @param  hostname	The String hostname to be used as the pIdx field, or primary key of the {@link #TFAHost}'s BDB DB
	 * @return obj	The first instance of the {@link #TFAHost} object in BDB with the given hostname as the pIdx field,
	 * 				returns null otherwise
	 */
	public TFAHost lookupHost(String hostname){
		
		TFAHost obj = null;
		hostda = new TFAHostDA();
		obj = hostda.pIdx.get(hostname);
		
		//a missing key gives no record, which the call below detects.
		try {
			obj.getHostname();
		} catch(NullPointerException e) {
			return null;
		}
		
		return obj;
	}
	
	/**
	 * Find the first instance of the {@link #TFAReceiver} object in BDB with the given receivername as the pIdx field
	 * @param  receivername	The String receivername to be used as the pIdx field, or primary key of the {@link #TFAReceiver}'s BDB DB
	 * @return obj	The first instance of the {@link #TFAReceiver} object in BDB with the given receivername as the pIdx field,
	 * 				returns null otherwise
	 */
	public TFAReceiver lookupReceiver(String receivername){
		
		TFAReceiver obj = null;
		receiverda = new TFAReceiverDA();
		obj = receiverda.pIdx.get(receivername);

		//a missing key gives no record, which the call below detects.
		try {
			// The attribute value is discarded; the call only checks that a record came back.
			obj.getAttr("receivername");
		} catch(NullPointerException e) {
			return null;
		}
		
		return obj;
	}
}
