/*
 * Removes aged records from the Berkeley DB JE entity store behind DbManager, one entity type at a
 * time, driven by a properties file under the given home directory. cleanTFABDB reads
 * internal/bdbcleanup.properties and turns purgePeriod, given in hours, into seconds. It then
 * reads one boolean switch per entity type and calls the matching purge method for each switch
 * that is true, in a fixed order. Each purge method opens its own transaction and walks the
 * primary index, measuring each record's age in whole seconds from one timestamp. It counts
 * records at least purgePeriod old, deletes them unless this is a test run, and commits; a failure
 * aborts only that method's transaction. main picks the home directory from the first argument or
 * the TFA_HOME environment variable.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Iterator;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.db.DataAccessor.AdrIncidentDA;
import oracle.rat.tfa.db.DataAccessor.AlertClusterEvictionDA;
import oracle.rat.tfa.db.DataAccessor.AlertClusterReconfigurationDA;
import oracle.rat.tfa.db.DataAccessor.CollectionDA;
import oracle.rat.tfa.db.DataAccessor.DatabaseGeneralErrorDA;
import oracle.rat.tfa.db.DataAccessor.DatabaseParameterDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.db.DataAccessor.InstanceShutdownDA;
import oracle.rat.tfa.db.DataAccessor.InstanceStartupDA;
import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * All members are static and share no fields; the purge methods get everything they need through
 * the purgePeriod and testRun arguments.
 */
public class TFABDBCleanUp {
	/**
	 * Any exception from reading the file, parsing purgePeriod or initializing the singletons
	 * lands in the catch at the end, which prints the stack trace and skips all purging. For
	 * example, a missing bdbcleanup.properties raises FileNotFoundException before any switch is
	 * read.
	 */
	public static void cleanTFABDB(String tfaHome) {
		System.out.println("TFA Berkely DB Cleanup Started...");
		System.out.println("\nTFA_HOME : " + tfaHome);
		// The settings file is always <tfaHome>/internal/bdbcleanup.properties, built with the
		// platform separator, so a home of /opt/x gives /opt/x/internal/bdbcleanup.properties on
		// Unix.
		String tfaBDBBasePath = tfaHome + File.separator + "internal"
				+ File.separator + "bdbcleanup.properties";
		try {
			// Fully qualified because the unqualified name Properties in this package refers to
			// the class whose getInstance is called a few lines below, not java.util.Properties.
			java.util.Properties tfaProperties = new java.util.Properties();
			FileInputStream fis = new FileInputStream(tfaBDBBasePath);
			tfaProperties.load(fis);
			fis.close();
			// The offline flag is set before the Properties singleton is created and before any
			// purge method reaches DbManager, so code run during those steps already sees it.
			Global.offlineMode = true;
			Properties.getInstance(tfaHome);
			HsJvmHeapDumper.installDumper();
			Integer purgePeriod = null;
			// Starts as false, so the run deletes unless testrun is present and parses as true.
			// Boolean.valueOf on a string ignores case and treats anything other than "true" as
			// false.
			Boolean testRun = Boolean.valueOf(Boolean.valueOf(false)).booleanValue();
			// A missing purgePeriod ends the JVM with status 1 before any entity switch is read. A
			// non-numeric value makes Integer.valueOf throw NumberFormatException, which the outer
			// catch reports with nothing purged.
			if (getTFAProperty(tfaProperties, "purgePeriod") != null) {
					// purgePeriod is configured in hours and kept in seconds
					purgePeriod = Integer
							.valueOf(getTFAProperty(tfaProperties, "purgePeriod"))
							.intValue() * 3600;
				    // A negative period is replaced by 604800 seconds, which is 168 hours or seven
				    // days; for example purgePeriod=-5 gives -18000 and then 604800. Zero is kept,
				    // so every record whose timestamp is not in the future qualifies.
				    if(purgePeriod<0){
				    	purgePeriod = 604800;
				    }
					if (getTFAProperty(tfaProperties, "testrun") != null) {
						testRun = Boolean.valueOf(getTFAProperty(tfaProperties,
							"testrun")).booleanValue();
					}
			} else {
					System.out.println("TFABDBCleanUp : Please provide appropriate purgePeriod. Exiting");
					System.exit(1);
			}
			// Each switch is false when its key is absent, because Boolean.valueOf(null) returns
			// false; only a value equal to true, ignoring case, enables a purge. Keys are
			// case-sensitive, and the zip switch is read from the lowercase key zipEntity.
			Boolean DatabaseParameter = Boolean
					.valueOf(getTFAProperty(tfaProperties, "DatabaseParameter"))
					.booleanValue();
			Boolean DatabaseGeneralError = Boolean.valueOf(
					getTFAProperty(tfaProperties, "DatabaseGeneralError"))
					.booleanValue();
			Boolean InstanceShutdown = Boolean.valueOf(
					getTFAProperty(tfaProperties, "InstanceShutdown"))
					.booleanValue();
			Boolean InstanceStartup = Boolean.valueOf(
					getTFAProperty(tfaProperties, "InstanceStartup"))
					.booleanValue();
			Boolean AdrIncident = Boolean.valueOf(
					getTFAProperty(tfaProperties, "AdrIncident"))
					.booleanValue();
			Boolean Generic = Boolean.valueOf(
					getTFAProperty(tfaProperties, "Generic"))
					.booleanValue();
			Boolean Action = Boolean.valueOf(
					getTFAProperty(tfaProperties, "Action"))
					.booleanValue();
			Boolean Collection = Boolean.valueOf(getTFAProperty(tfaProperties,
					"Collection")).booleanValue();
			Boolean FileEntity = Boolean.valueOf(getTFAProperty(tfaProperties,
					"FileEntity")).booleanValue();
			Boolean AlertClusterEviction = Boolean.valueOf(
					getTFAProperty(tfaProperties, "AlertClusterEviction"))
					.booleanValue();
			Boolean AlertClusterReconfiguration = Boolean.valueOf(
					getTFAProperty(tfaProperties, "AlertClusterReconfiguration"))
					.booleanValue();
			Boolean CollectionUploadFile = Boolean
					.valueOf(
							getTFAProperty(tfaProperties, "CollectionUploadFile"))
					.booleanValue();
			Boolean ScanFileEntity = Boolean
					.valueOf(
							getTFAProperty(tfaProperties, "ScanFileEntity"))
					.booleanValue();
			Boolean ZipEntity = Boolean
					.valueOf(
							getTFAProperty(tfaProperties, "zipEntity"))
					.booleanValue();
			System.out.println("\nDatabaseParameter :           " + DatabaseParameter);
			System.out.println("DatabaseGeneralError :        " + DatabaseGeneralError);
			System.out.println("InstanceShutdown :            " + InstanceShutdown);
			System.out.println("InstanceStartup :             " + InstanceStartup);
			System.out.println("AdrIncident :                 " + AdrIncident);
			System.out.println("Generic :                     " + Generic);
			System.out.println("Action :                      " + Action);
			System.out.println("Collection :                  " + Collection);
			System.out.println("FileEntity :                  " + FileEntity);
			System.out.println("AlertClusterEviction :        " + AlertClusterEviction);
			System.out.println("AlertClusterReconfiguration : " + AlertClusterReconfiguration);
			System.out.println("CollectionUploadFile :        " + CollectionUploadFile);
			System.out.println("ScanFileEntity :              " + ScanFileEntity);
			System.out.println("ZipEntity :                   " + ZipEntity);
			// Dividing the stored seconds by 3600 gives back the configured hours: purgePeriod=48
			// is held as 172800 and printed as 48 hours, while a negative setting prints 168.
			System.out.println("PurgePeriod :                 " + purgePeriod/3600 + " hours");
			System.out.println("TestRun :                     " + testRun);
			System.out.println();
			// Purges run in this fixed order whatever the order in the file. Each runs in its own
			// transaction, so an exception in one leaves the work of the others committed.
			if (DatabaseParameter){
				executeDatabaseParameter(purgePeriod,testRun);
			}
			if (DatabaseGeneralError){
				executeDatabaseGeneralError(purgePeriod,testRun);
			}
			if (InstanceShutdown){
				executeInstanceShutdown(purgePeriod,testRun);
			}
			if (InstanceStartup){
				executeInstanceStartup(purgePeriod,testRun);
			}
			if (AdrIncident){
				executeAdrIncident(purgePeriod,testRun);
			}
			if (Generic){
				executeGeneric(purgePeriod,testRun);
			}
			if (Action){
				executeAction(purgePeriod,testRun);
			}
			if (Collection) {
				purgeCollectionEntity(purgePeriod, testRun);
			}
			if (FileEntity) {
				purgeFileEntity(purgePeriod, testRun);
			}
			if (AlertClusterEviction) {
				purgeAlertClusterEviction(purgePeriod, testRun);
			}
			if (AlertClusterReconfiguration) {
				purgeAlertClusterReconfiguration(purgePeriod, testRun);
			}
			if (CollectionUploadFile) {
				purgeUploadInfo(purgePeriod, testRun);
			}
			if (ScanFileEntity) {
				purgeScanFileEntity(purgePeriod, testRun);
			}
			if (ZipEntity) {
				purgeZipEntity(purgePeriod, testRun);
			}
		} catch (Exception e) {
			// Only the stack trace is printed and the method returns normally, so main also ends
			// without an error status.
			e.printStackTrace();
		}
	}

	/**
	 * Ages actions by their completion time, so an action whose getActionCompleteTime is null is
	 * never counted and survives any period. Deletion uses the entity's getKey value on the
	 * primary index.
	 */
	private static void executeAction(Integer purgePeriod, boolean testRun) {
		 Transaction transaction = null;
		 long actionPurgeCount = 0;
		 try {
		   // Every delete in this method joins this transaction, so nothing is removed until the
		   // commit below. On an exception, the abort in the catch discards all deletions made so
		   // far in this method.
		   transaction = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		   ActionDA tDA = new ActionDA();
		   EntityCursor<Action> idx = tDA.pIdx.entities();
		   // READ_UNCOMMITTED reads records without taking read locks and can see uncommitted
		   // changes of other transactions.
		   Iterator<Action> iterator = idx.iterator(LockMode.READ_UNCOMMITTED);
		   Action entity;
		   while (iterator.hasNext()) {
		     entity = iterator.next();
		     if (entity.getActionCompleteTime() != null) {
		       Long actionCompleteEpoch = Long.valueOf(entity.getActionCompleteTime().getTime());
		       // Age is truncated to whole seconds, and the clock is read again for each record.
		       // With a 24-hour period (86400), a record completed 86399.9 seconds ago has age
		       // 86399 and is kept, while one 86400.0 seconds old is counted. A future timestamp
		       // gives a negative age and is never counted.
		       Long actionTimeDifference = Long.valueOf((Calendar.getInstance().getTimeInMillis() - actionCompleteEpoch.longValue()) / 1000L);
		       if (actionTimeDifference.longValue() >= Long.valueOf(purgePeriod.intValue()).longValue()) {
		    	   actionPurgeCount++;
		    	   // a test run only counts the entries
		    	   if(!testRun){
		    		   tDA.pIdx.delete(transaction, entity.getKey());
		    	   }
		       }
		     }
		   }
		   // In a test run this prints how many records would have gone, and the commit below has
		   // no writes to apply.
		   System.out.println("TFABDBCleanUp : Total Action Purged : " + actionPurgeCount);
		   transaction.commit();
		   entity = null;
		 } catch (Exception e) {
			 System.out.println("TFABDBCleanUp : Exception while puging TFA Actions : " + e.getMessage());
			 e.printStackTrace();
		   if (transaction != null) {
		     transaction.abort();
		   }
		 }
		 finally  {
		 }
	}

	/**
	 * Same scan and deletion flow as executeAction, but aged by getEventlastTime; records where it
	 * is null are skipped and kept.
	 */
	private static void executeGeneric(Integer purgePeriod, boolean testRun) {
		 Transaction transaction = null;
		 long GenericPurgeCount = 0;
		 try {
		   transaction = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		   GenericDA tDA = new GenericDA();
		   EntityCursor<Generic> idx = tDA.pIdx.entities();
		   Iterator<Generic> iterator = idx.iterator(LockMode.READ_UNCOMMITTED);
		   Generic entity;
		   while (iterator.hasNext()) {
		     entity = iterator.next();
		     if (entity.getEventlastTime() != null) {
		       Long EventlastTime = Long.valueOf(entity.getEventlastTime().getTime());
		       Long eventTimeDifference = Long.valueOf((Calendar.getInstance().getTimeInMillis() - EventlastTime.longValue()) / 1000L);
		       if (eventTimeDifference.longValue() >= Long.valueOf(purgePeriod.intValue()).longValue()) {
		    	   GenericPurgeCount++;
		    	   if(!testRun){
		    		   tDA.pIdx.delete(transaction, entity.getKey());
		    	   }
		       }
		     }
		   }
		   System.out.println("TFABDBCleanUp : Total Generic Purged : " + GenericPurgeCount);
		   transaction.commit();
		   entity = null;
		 } catch (Exception e) {
			 System.out.println("TFABDBCleanUp : Exception while purging Generic : " + e.getMessage());
			 e.printStackTrace();
			 if (transaction != null) {
				 transaction.abort();
			 }
		 }
		 finally  {
		 }
	}

	/**
	 * Ages incidents by getIncidentTime and deletes them by getKey; incidents lacking a time are
	 * skipped and kept.
	 */
	private static void executeAdrIncident(Integer purgePeriod, boolean testRun) {
		 Transaction transaction = null;
		 long adrIncidentPurgeCount = 0;
		 try {
		   transaction = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		   AdrIncidentDA tDA = new AdrIncidentDA();
		   EntityCursor<AdrIncident> idx = tDA.pIdx.entities();
		   Iterator<AdrIncident> iterator = idx.iterator(LockMode.READ_UNCOMMITTED);
		   AdrIncident entity;
		   while (iterator.hasNext()) {
		     entity = iterator.next();
		     if (entity.getIncidentTime() != null) {
		       Long IncidentTime = Long.valueOf(entity.getIncidentTime().getTime());
		       Long incidentTimeDifference = Long.valueOf((Calendar.getInstance().getTimeInMillis() - IncidentTime.longValue()) / 1000L);
		       if (incidentTimeDifference.longValue() >= Long.valueOf(purgePeriod.intValue()).longValue()) {
		    	   adrIncidentPurgeCount++;
		    	   if(!testRun){
		    		   tDA.pIdx.delete(transaction, entity.getKey());
		    	   }
		       }
		     }
		   }
		   System.out.println("TFABDBCleanUp : Total AdrIncident Purged : " + adrIncidentPurgeCount);
		   transaction.commit();
		   entity = null;
		 } catch (Exception e) {
			 System.out.println("TFABDBCleanUp : Exception while purging AdrIncident : " + e.getMessage());
			 e.printStackTrace();
			 if (transaction != null) {
				 transaction.abort();
			 }
		 }
		 finally  {
		 }
	}

	/**
	 * Ages records by getStartupTime. Unlike most purge methods, its catch prints only the
	 * exception message, without a stack trace.
	 */
	private static void executeInstanceStartup(Integer purgePeriod, boolean testRun) {
		 Transaction transaction = null;
		 long instanceStartupPurgeCount = 0;
		 try {
		   transaction = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		   InstanceStartupDA tDA = new InstanceStartupDA();
		   EntityCursor<InstanceStartup> idx = tDA.pIdx.entities();
		   Iterator<InstanceStartup> iterator = idx.iterator(LockMode.READ_UNCOMMITTED);
		   InstanceStartup entity;
		   while (iterator.hasNext()) {
		     entity = iterator.next();
		     if (entity.getStartupTime() != null) {
		       Long StartupTime = Long.valueOf(entity.getStartupTime().getTime());
		       Long startupTimeDifference = Long.valueOf((Calendar.getInstance().getTimeInMillis() - StartupTime.longValue()) / 1000L);
		       if (startupTimeDifference.longValue() >= Long.valueOf(purgePeriod.intValue()).longValue()) {
		    	   instanceStartupPurgeCount++;
		    	   if(!testRun){
		    		   tDA.pIdx.delete(transaction, entity.getKey());
		    	   }
		       }
		     }
		   }
		   System.out.println("TFABDBCleanUp : Total InstanceStartup Purged : " + instanceStartupPurgeCount);
		   transaction.commit();
		   // With the reference cleared after commit, the catch below would skip abort on an
		   // already committed transaction if a later statement threw.
		   transaction = null;
		   entity = null;
		 } catch (Exception e) {
			 System.out.println("TFABDBCleanUp : Exception while purging InstanceStartup : " + e.getMessage());
			 if (transaction != null) {
				 transaction.abort();
				 transaction = null;
			 }
		 }
		 finally  {
		 }
	}

	/**
	 * Ages records by getShutdownTime and, like executeInstanceStartup, clears the transaction
	 * reference after both commit and abort.
	 */
	private static void executeInstanceShutdown(Integer purgePeriod, boolean testRun) {
		 Transaction transaction = null;
		 long instanceShutdownPurgeCount = 0;
		 try {
		   transaction = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		   InstanceShutdownDA tDA = new InstanceShutdownDA();
		   EntityCursor<InstanceShutdown> idx = tDA.pIdx.entities();
		   Iterator<InstanceShutdown> iterator = idx.iterator(LockMode.READ_UNCOMMITTED);
		   InstanceShutdown entity;
		   while (iterator.hasNext()) {
		     entity = iterator.next();
		     if (entity.getShutdownTime() != null) {
		       Long shutdownTime = Long.valueOf(entity.getShutdownTime().getTime());
		       Long shutdownTimeDifference = Long.valueOf((Calendar.getInstance().getTimeInMillis() - shutdownTime.longValue()) / 1000L);
		       if (shutdownTimeDifference.longValue() >= Long.valueOf(purgePeriod.intValue()).longValue()) {
		    	   instanceShutdownPurgeCount++;
		    	   if(!testRun){
		    		   tDA.pIdx.delete(transaction, entity.getKey());
		    	   }
		       }
		     }
		   }
		   System.out.println("TFABDBCleanUp : Total InstanceShutdown Purged : " + instanceShutdownPurgeCount);
		   transaction.commit();
		   transaction = null;
		   entity = null;
		 } catch (Exception e) {
			 System.out.println("TFABDBCleanUp : Exception while purging InstanceShutdown : " + e.getMessage());
			 e.printStackTrace();
			 if (transaction != null) {
				 transaction.abort();
				 transaction = null;
			 }
		 }
		 finally  {
		 }
	}

	/**
	 * Ages records by getErrorTimeObj; as in executeInstanceStartup, its catch prints only the
	 * message, with no stack trace.
	 */
	private static void executeDatabaseGeneralError(Integer purgePeriod, boolean testRun) {
		 Transaction transaction = null;
		 long generalErrorPurgeCount = 0;
		 try {
		   transaction = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		   DatabaseGeneralErrorDA tDA = new DatabaseGeneralErrorDA();
		   EntityCursor<DatabaseGeneralError> idx = tDA.pIdx.entities();
		   Iterator<DatabaseGeneralError> iterator = idx.iterator(LockMode.READ_UNCOMMITTED);
		   DatabaseGeneralError entity;
		   while (iterator.hasNext()) {
		     entity = iterator.next();
		     if (entity.getErrorTimeObj() != null) {
		       Long errorTimeObj = Long.valueOf(entity.getErrorTimeObj().getTime());
		       Long errorTimeObjDifference = Long.valueOf((Calendar.getInstance().getTimeInMillis() - errorTimeObj.longValue()) / 1000L);
		       if (errorTimeObjDifference.longValue() >= Long.valueOf(purgePeriod.intValue()).longValue()) {
		    	   generalErrorPurgeCount++;
		    	   if(!testRun){
		    		   tDA.pIdx.delete(transaction, entity.getKey());
		    	   }
		       }
		     }
		   }
		   System.out.println("TFABDBCleanUp : Total DatabaseGeneralError Purged : " + generalErrorPurgeCount);
		   transaction.commit();
		   transaction = null;
		   entity = null;
		 } catch (Exception e) {
			 System.out.println("TFABDBCleanUp : Exception while purging DatabaseGeneralError : " + e.getMessage());
			 if (transaction != null) {
				 transaction.abort();
				 transaction = null;
			 }
		 }
		 finally  {
		 }
	}

	/**
	 * Ages parameters by getSetTime, so a parameter goes once the time it was set is at least
	 * purgePeriod seconds ago; nulls are kept and the catch prints no stack trace.
	 */
	private static void executeDatabaseParameter(Integer purgePeriod, boolean testRun) {
		 Transaction transaction = null;
		 long databaseParameterCount = 0;
		 try {
		   transaction = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		   DatabaseParameterDA tDA = new DatabaseParameterDA();
		   EntityCursor<DatabaseParameter> idx = tDA.pIdx.entities();
		   Iterator<DatabaseParameter> iterator = idx.iterator(LockMode.READ_UNCOMMITTED);
		   DatabaseParameter entity;
		   while (iterator.hasNext()) {
		     entity = iterator.next();
		     if (entity.getSetTime() != null) {
		       Long setTime = Long.valueOf(entity.getSetTime().getTime());
		       Long setTimeDifference = Long.valueOf((Calendar.getInstance().getTimeInMillis() - setTime.longValue()) / 1000L);
		       if (setTimeDifference.longValue() >= Long.valueOf(purgePeriod.intValue()).longValue()) {
		    	   databaseParameterCount++;
		    	   if(!testRun){
		    		   tDA.pIdx.delete(transaction, entity.getKey());
		    	   }
		       }
		     }
		   }
		   System.out.println("TFABDBCleanUp : Total DatabaseParameter Purged : " + databaseParameterCount);
		   transaction.commit();
		   entity = null;
		 } catch (Exception e) {
			 System.out.println("TFABDBCleanUp : Exception while purging DatabaseParameter : " + e.getMessage());
			 if (transaction != null) {
				 transaction.abort();
			 }
		 }
		 finally  {

		 }
	}

	  /**
	   * Ages collections by getCollectionDate and deletes by getCollectionId, the value passed as
	   * the primary key here. Unlike the execute methods, it commits before printing the count.
	   */
	  private static void purgeCollectionEntity(Integer purgePeriod, boolean testRun)
	  {
	    Transaction vTxn = null;
	    long noCollectionsPurged = 0;
	    try {
	      vTxn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
	      CollectionDA vDA = new CollectionDA();
	      EntityCursor<Collection> vIdx = vDA.pIdx.entities();
	      Iterator<Collection> vIterator = vIdx.iterator(LockMode.READ_UNCOMMITTED);
	      Collection vDE;
	      while (vIterator.hasNext()) {
	        vDE = vIterator.next();

	        Long vDEDate = null;
	        if (vDE.getCollectionDate() != null) {
	          vDEDate = Long.valueOf(vDE.getCollectionDate().getTime());
	          Long vPurgeDIff = Long.valueOf((Calendar.getInstance().getTimeInMillis() - vDEDate.longValue()) / 1000L);

	          // purgePeriod.longValue() widens the same seconds value that the execute methods
	          // compare through Long.valueOf(intValue()), so both styles apply an identical
	          // threshold.
	          if (vPurgeDIff.longValue() >= purgePeriod.longValue()) {
	            noCollectionsPurged++;
	            if (!testRun) {
	              vDA.pIdx.delete(vTxn, vDE.getCollectionId());
	            }
	          }
	        }
	      }
	      vTxn.commit();
	      System.out.println("TFABDBCleanUp : Total Collections Purged : "+noCollectionsPurged);

	      vDE = null;
	    } catch (Exception vEx) {
	      System.out.println("TFABDBCleanUp : Exception while purging Collections : "+vEx.getMessage());
	      vEx.printStackTrace();

	      if (vTxn != null)
	        vTxn.abort();
	    } finally {
	    }
	  }

	  /**
	   * Ages file records by their stored getLastModified value, not by the file on disk, and
	   * deletes them with the file name as the key.
	   */
	  private static void purgeFileEntity(Integer purgePeriod, boolean testRun)
	  {
	    Transaction vTxn = null;
	    long vCounter = 0L;
	    try {
	      vTxn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
	      FileEntityDA vDA = new FileEntityDA();
	      EntityCursor<FileEntity> vIdx = vDA.pIdx.entities();
	      Iterator<FileEntity> vIterator = vIdx.iterator(LockMode.READ_UNCOMMITTED);
	      FileEntity vDE;
	      while (vIterator.hasNext()) {
	        vDE = vIterator.next();

	        Long vDEDate = null;
	        if (vDE.getLastModified() != null) {
	          vDEDate = Long.valueOf(vDE.getLastModified().getTime());
	          Long vPurgeDIff = Long.valueOf((Calendar.getInstance().getTimeInMillis() - vDEDate.longValue()) / 1000L);

	          if (vPurgeDIff.longValue() >= purgePeriod.longValue()) {
	            vCounter += 1;
	            if (!testRun) {
	              vDA.pIdx.delete(vTxn, vDE.getFileName());
	            }

	          }

	        }

	      }

	      vTxn.commit();
	      System.out.println("TFABDBCleanUp : Total FileEntities Purged : "+vCounter);

	      vDE = null;
	    } catch (Exception vEx) {
	      System.out.println("TFABDBCleanUp : Exception while purging FileEntities : "+vEx.getMessage());
	      vEx.printStackTrace();

	      if (vTxn != null)
	        vTxn.abort();
	    } finally {
	    }
	  }

	/**
	 * Ages eviction records by getEvictStartTime and deletes them by getKey, committing before the
	 * count is printed.
	 */
	private static void purgeAlertClusterEviction(Integer purgePeriod, boolean testRun) {
		Transaction vTxn = null;
		long vCounter = 0;
		try {
			vTxn = DbManager.getInstance().getEnvironment()
					.beginTransaction(null, null);
			AlertClusterEvictionDA vDA = new AlertClusterEvictionDA();
			EntityCursor<AlertClusterEviction> vIdx = vDA.pIdx
					.entities();
			Iterator<AlertClusterEviction> vIterator = vIdx
					.iterator(LockMode.READ_UNCOMMITTED);
			AlertClusterEviction vDE;
			while (vIterator.hasNext()) {
				vDE = vIterator.next();
				Long vDEDate = null;
				if (vDE.getEvictStartTime() != null) {
					vDEDate = Long.valueOf(vDE.getEvictStartTime().getTime());
					Long vPurgeDIff = Long
							.valueOf((Calendar.getInstance()
									.getTimeInMillis() - vDEDate
									.longValue()) / 1000L);

					if (vPurgeDIff.longValue() >= Long.valueOf(purgePeriod.intValue())
							.longValue()) {
						vCounter += 1L;
						if (!testRun) {
							vDA.pIdx.delete(vTxn, vDE.getKey());
						}
					}
				}
			}
			vTxn.commit();
			System.out.println("TFABDBCleanUp : Total AlertClusterEviction Purged : " + vCounter);

			vDE = null;
		} catch (Exception vEx) {
			System.out.println("TFABDBCleanUp : Exception while purging AlertClusterEviction : " + vEx.getMessage());
			vEx.printStackTrace();
			if (vTxn != null) {
				vTxn.abort();
			}
		} finally {
		}

	}

	/**
	 * Ages reconfiguration records by getreconfigTime, otherwise following
	 * purgeAlertClusterEviction step for step.
	 */
	private static void purgeAlertClusterReconfiguration(Integer purgePeriod, boolean testRun) {
		Transaction vTxn = null;
		long vCounter = 0;
		try {
			vTxn = DbManager.getInstance().getEnvironment()
					.beginTransaction(null, null);
			AlertClusterReconfigurationDA vDA = new AlertClusterReconfigurationDA();
			EntityCursor<AlertClusterReconfiguration> vIdx = vDA.pIdx
					.entities();
			Iterator<AlertClusterReconfiguration> vIterator = vIdx
					.iterator(LockMode.READ_UNCOMMITTED);
			AlertClusterReconfiguration vDE;
			while (vIterator.hasNext()) {
				vDE = vIterator.next();
				Long vDEDate = null;
				if (vDE.getreconfigTime() != null) {
					vDEDate = Long.valueOf(vDE.getreconfigTime().getTime());
					Long vPurgeDIff = Long
							.valueOf((Calendar.getInstance()
									.getTimeInMillis() - vDEDate
									.longValue()) / 1000L);

					if (vPurgeDIff.longValue() >= Long.valueOf(purgePeriod.intValue())
							.longValue()) {
						vCounter += 1L;
						if (!testRun) {
							vDA.pIdx.delete(vTxn, vDE.getKey());
						}
					}
				}
			}
			vTxn.commit();
			System.out.println("TFABDBCleanUp : Total AlertClusterReconfiguration Purged : " + vCounter);

			vDE = null;
		} catch (Exception vEx) {
			System.out.println("TFABDBCleanUp : Exception while purging AlertClusterReconfiguration : "
							+ vEx.getMessage());
			vEx.printStackTrace();
			if (vTxn != null) {
				vTxn.abort();
			}
		} finally {
		}
	}

	/**
	 * Hands the period in seconds to UploadCollection.purgeTFAUploads. In a test run it does
	 * nothing and prints no count, whereas the other purge methods still count.
	 */
	private static void purgeUploadInfo(Integer purgePeriod, boolean testRun) {
		if (!testRun) {
			UploadCollection.purgeTFAUploads(purgePeriod.intValue());
		}
	}

	private static void purgeScanFileEntity(Integer purgePeriod, boolean testRun){

	    Transaction vTxn = null;
	    long vCounter = 0L;
	    try {
	      vTxn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

	      ScanFileEntityDA vDA = new ScanFileEntityDA();

	      EntityCursor<ScanFileEntity> vIdx = vDA.pIdx.entities();

	      Iterator<ScanFileEntity> vIterator = vIdx.iterator(LockMode.READ_UNCOMMITTED);

	      ScanFileEntity vDE;
	      while (vIterator.hasNext()) {
	        vDE = vIterator.next();

	        Long vDEDate = null;
	        if (vDE.getFileName() != null) {
	           // age is taken from the scanned file on disk
	           File filePtr = new File(vDE.getFileName());
	           // File.lastModified returns 0 when the file does not exist or cannot be read. The
	           // age then becomes the seconds since 1970, far beyond a period of days or weeks, so
	           // records for vanished files are counted and, outside a test run, deleted.
	           vDEDate = Long.valueOf(filePtr.lastModified());
	          Long vPurgeDIff = Long.valueOf((Calendar.getInstance().getTimeInMillis() - vDEDate.longValue()) / 1000L);

	          if (vPurgeDIff.longValue() >= purgePeriod.longValue()) {

	            vCounter += 1;
	      		if(!testRun){
	      			// The file name serves both as the record's primary key and as the path
	      			// checked on disk above.
	      			vDA.pIdx.delete(vTxn, vDE.getFileName());
	      		}

	          }

	        }

	      }

	      vTxn.commit();
	      System.out.println("TFABDBCleanUp : Total ScanFileEntities Purged : "+vCounter);

	      vDE = null;
	    } catch (Exception vEx) {
	      System.out.println("TFABDBCleanUp : Exception while puging ScanFileEntity : "+vEx.getMessage());
	      vEx.printStackTrace();

	      if (vTxn != null)
	        vTxn.abort();
	    } finally {

	    }

	}


	/**
	 * Ages zip records by getDateCreated and deletes them with getFileNameFull as the primary key;
	 * records with no creation date are kept.
	 */
	private static void purgeZipEntity(Integer purgePeriod, boolean testRun){

	    Transaction vTxn = null;
	    long vCounter = 0L;
	    try {
	      vTxn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

	      ZipEntityDA vDA = new ZipEntityDA();

	      EntityCursor<ZipEntity> vIdx = vDA.pIdx.entities();

	      Iterator<ZipEntity> vIterator = vIdx.iterator(LockMode.READ_UNCOMMITTED);

	      ZipEntity vDE;
	      while (vIterator.hasNext()) {
	        vDE = vIterator.next();

	        Long vDEDate = null;
	        if (vDE.getDateCreated() != null) {
	           vDEDate = Long.valueOf(vDE.getDateCreated().getTime());
	          Long vPurgeDIff = Long.valueOf((Calendar.getInstance().getTimeInMillis() - vDEDate.longValue()) / 1000L);

	          if (vPurgeDIff.longValue() >= purgePeriod.longValue()) {

	            vCounter += 1;
	      		if(!testRun){
	      			vDA.pIdx.delete(vTxn, vDE.getFileNameFull());
	      		}

	          }

	        }

	      }

	      vTxn.commit();
	      System.out.println("TFABDBCleanUp : Total ZipEntities Purged : "+vCounter);

	      vDE = null;
	    } catch (Exception vEx) {
	      System.out.println("TFABDBCleanUp : Exception while puging ZipEntities : "+vEx.getMessage());
	      vEx.printStackTrace();

	      if (vTxn != null)
	        vTxn.abort();
	    } finally {

	    }

	}


	/**
	 * Returns null for an absent key and otherwise the trimmed value, so a setting of " 12 " for
	 * purgePeriod parses as 12. A value containing any of the listed characters is only reported
	 * and is still returned.
	 */
	public static String getTFAProperty(java.util.Properties props, String propertyName) {
		String value = props.getProperty(propertyName);
		if (null == value) {
			return value;
		}
		value = value.trim();
		// warn about values carrying shell metacharacters
		if ((value.contains(";")) || (value.contains("<"))
				|| (value.contains(">")) || (value.contains("&"))
				|| (value.contains(">>")) || (value.contains("|"))) {
			System.out.println("TFABDBCleanUp : Unsecure Config Property [ " + "key : "
					+ propertyName + " value : " + value + " ]");
		}
		return value;
	}

	/**
	 * The first argument takes precedence over the TFA_HOME environment variable, and any further
	 * arguments are ignored. With neither, it prints a message and returns normally without
	 * touching the store.
	 */
	public static void main(String[] args) {
		String TFA_BASE = null;

		if ((args != null) && (args.length > 0)) {
			TFA_BASE = args[0];
		} else {
			TFA_BASE = System.getenv("TFA_HOME");
		}
		if(TFA_BASE==null)
		{
			System.out.println("TFABDBCleanUp : TFA_HOME is not set");
		} else {
			cleanTFABDB(TFA_BASE);
		}

	}

}
