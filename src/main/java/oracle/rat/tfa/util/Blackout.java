/*
 * Stores blackout records in a Berkeley DB persistent index keyed by an uppercased type, where
 * each record maps target names to events that carry start and end dates, a reason and a
 * collection flag. add and delete change records inside a transaction and keep the static size
 * count in step. removeExpired purges events that ended more than four hours ago and recounts the
 * records. The getReason and collection lookups fall back step by step to "ALL" wildcard entries
 * when nothing more specific matches, and isValidBlackout uses the same records to decide whether
 * an event map is suppressed.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rat.tfa.db.DataAccessor.BlackoutEntityDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.BlackoutEntity;
import oracle.rat.tfa.entity.BlackoutEvent;
import oracle.rat.tfa.entity.BlackoutTarget;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;

public class Blackout {

	/**
	 * Count of stored type records: add raises it when a new type record is created, delete lowers
	 * it when a type record is removed, and removeExpired overwrites it with a fresh count.
	 */
	public static int size = 0;
	/**
	 * Type keywords, with "ALL" acting as the wildcard type that the lookups below fall back to.
	 */
	public static Set<String> blackoutTypes = new HashSet<String>();
	static {
		blackoutTypes.add("ALL");
		blackoutTypes.add("CRS");
		blackoutTypes.add("ASM");
		blackoutTypes.add("ASMDG");
		blackoutTypes.add("APX");
		blackoutTypes.add("IOS");
		blackoutTypes.add("DATABASE");
		blackoutTypes.add("LISTENER");
		blackoutTypes.add("SERVICE");
		blackoutTypes.add("OS");
		blackoutTypes.add("PDB");
	}
	
	/**
	 * Returns true only after the transaction commits. type and event are dereferenced before the
	 * try block, so both must be non-null. All keys are uppercased, so "crs" and "CRS" name the
	 * same record.
	 */
	public static boolean add(String type, String target, String event, Date startDate, Date endDate, String reason, boolean collect) {
		boolean retval = false;
		Transaction txn = null;
		
		type = type.toUpperCase();
		if(target != null)
			target = target.toUpperCase();
		if(event != null)
			event = event.toUpperCase();
		
		Map<String, BlackoutEvent> events = new HashMap<String, BlackoutEvent>();
		// A comma list gives one event per name, all sharing the same dates, reason and flag. For
		// example "cpu, mem" becomes "CPU, MEM", which splits into "CPU" and " MEM", and trimming
		// makes that "CPU" and "MEM". A single name is stored untrimmed.
		if(event.indexOf(",") != -1) {
			String[] eventArray = event.split(",");
			for(String evt : eventArray) {
				events.put(evt.trim(), new BlackoutEvent(evt.trim(), startDate, endDate, reason, collect));
			}
		} else {
			events.put(event, new BlackoutEvent(event, startDate, endDate, reason, collect));
		}
		
		BlackoutTarget targetObj = new BlackoutTarget(target, events);
		
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			
			BlackoutEntityDA dao = new BlackoutEntityDA();
			
			// A missing type creates a new record holding just this target, and size grows by one.
			// An existing record gets the target either added or merged.
			BlackoutEntity entity = dao.pIdx.get(type);
			if(entity == null) {				
				Map<String, BlackoutTarget> targets = new HashMap<String, BlackoutTarget>();
				targets.put(targetObj.getTarget(), targetObj);
				entity = new BlackoutEntity(type, targets);
				size++;
			} else {
				Map<String, BlackoutTarget> targets = entity.getTargets();
				if(targets.get(targetObj.getTarget()) == null) {
					targets.put(targetObj.getTarget(), targetObj);				
				} else {
					BlackoutTarget btarget = targets.get(targetObj.getTarget());
					// Merging keeps the target's other events and overwrites any event that has
					// the same name, so re-adding an event replaces its dates, reason and flag.
					btarget.getEvents().putAll(events);
					targets.put(targetObj.getTarget(), btarget);
				}
				entity.setTargets(targets);
			}
			
			dao.pIdx.put(txn, entity);
			txn.commit();
			// Clearing txn after commit keeps the catch block from aborting a transaction that has
			// already committed.
			txn = null;
			retval = true;
			TFACLogger.logger.info("Blackout Added : Type "+type+", Target : "+target+", Event : "+events.keySet());
		} catch(Exception e) {
			e.printStackTrace();
			if(txn != null)
				txn.abort();
		}
		
		return retval;
	}
	
	
	/**
	 * Removes a single event and returns true only if that event existed. Emptied parents cascade:
	 * a target with no events is dropped, and a type with no targets is deleted from the index,
	 * which also lowers size. The transaction commits even when nothing matched.
	 */
	public static boolean delete(String type, String target, String event) {		
		boolean retval = false;
		Transaction txn = null;
		
		type = type.toUpperCase();
		if(target != null)
			target = target.toUpperCase();
		if(event != null)
			event = event.toUpperCase();
		
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			BlackoutEntityDA dao = new BlackoutEntityDA();
			
			BlackoutEntity entity = dao.pIdx.get(type);
			if(entity != null) {
				Map<String, BlackoutTarget> targets = entity.getTargets();
				BlackoutTarget targetObj = targets.get(target);
				if(targetObj != null) {
					TFACLogger.logger.debug("Target : "+targetObj.getTarget()+", Events : " + targetObj.getEvents());
					if(targetObj.getEvents().get(event) != null) {						
						targetObj.getEvents().remove(event);
						retval = true;
						TFACLogger.logger.info("Blackout Removed : Type "+type+", Target : "+target+", Event : "+event);
						TFACLogger.logger.debug("Target : "+targetObj.getTarget()+", Event Size : " + targetObj.getEvents().size());
						if(targetObj.getEvents().size() == 0) {
							TFACLogger.logger.debug("Removed Target : "+targetObj.getTarget()+" from Type "+type);
							targets.remove(targetObj.getTarget());
						} else {
							TFACLogger.logger.debug("Updated Target : "+targetObj.getTarget()+" from Type "+type);
							targets.put(targetObj.getTarget(), targetObj);
						}
						
						TFACLogger.logger.debug("Target Type : "+entity.getTargetType()+", Target Size : " + targets.size());
						// When the last target goes, the whole record is deleted instead of being
						// stored empty.
						if(targets.size() == 0) {
							TFACLogger.logger.debug("Removed Blackout Type : "+type);
							dao.pIdx.delete(txn, entity.getTargetType());
							size--;
						} else {
							TFACLogger.logger.debug("Updated Blackout Type : "+type);
							entity.setTargets(targets);
							dao.pIdx.put(txn, entity);
						}
					}
				}
			}
			
			txn.commit();
			txn = null;
			
		} catch(Exception e) {
			e.printStackTrace();
			if(txn != null)
				txn.abort();
		}
		
		return retval;
	}
	
	
	/**
	 * Gathers the reasons of unexpired events whose names occur as substrings of eventString. For
	 * example, an event "ORA-600" matches the string "ORA-600 IN ALERT". If that finds nothing,
	 * the fallback is the global ALL/ALL/ALL event. It returns an empty string when nothing
	 * applies or the lookup throws.
	 */
	public static String getReasonByEvent(String type, String eventString) {
		String reason = "";
		
		BlackoutEntityDA dao = new BlackoutEntityDA();
		
		type = type != null ? type.toUpperCase() : "ALL";
		type = type != null ? type.toUpperCase() : "ALL";
		eventString = eventString != null ? eventString.toUpperCase() : "";
		try {
			if(!type.equals("ALL")) {
				BlackoutEntity tresult = dao.pIdx.get(type);
				if(tresult != null) {
					Map<String, BlackoutTarget> targets = tresult.getTargets();
					for(BlackoutTarget btarget : targets.values()) {
						Map<String, BlackoutEvent> tevents = btarget.getEvents();
						for(BlackoutEvent event : tevents.values()) {
							if((eventString.indexOf(event.getEvent()) != -1) && !event.isExpired()) {
								if(reason.length() != 0)
									reason += ", ";
								reason += " Target " + btarget.getTarget() + " : " + event.getReason();
							}
						}
						// The target's "ALL" event is used only while no reason has been found
						// yet, so once any target has contributed a reason, later targets' "ALL"
						// events are skipped.
						if(reason.length() == 0) {
							if(btarget.getEvents().get("ALL") != null) {
								BlackoutEvent event = btarget.getEvents().get("ALL");
								if(event != null) {
									if(!event.isExpired()) {
										reason += " Target " + btarget.getTarget() + " : " + event.getReason();
									}
								}
							}
						}
					}
				}					
			}
			// Last fallback: the ALL type, the ALL target and the ALL event. Its text replaces the
			// empty reason.
			if(reason.length() == 0) {
				BlackoutEntity result = dao.pIdx.get("ALL");
				if(result != null) {
					BlackoutTarget btarget = result.getTargets().get("ALL");
					if(btarget != null) {
						BlackoutEvent event = btarget.getEvents().get("ALL");
						if(event != null) {
							if(!event.isExpired()) {
								reason = "Target ALL : " + event.getReason();
							}
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}			
		
		return reason;
	}
		
	/**
	 * Tries four sources in order and stops at the first that yields a reason: every unexpired
	 * event of this type and target, then this type's ALL target and ALL event, then the ALL
	 * type's entry for this target, then ALL/ALL/ALL. A null targetName means "ALL".
	 */
	public static String getReasonByTarget(String type, String targetName) {
		String reason = "";
		
		BlackoutEntityDA dao = new BlackoutEntityDA();
		
		type = type != null ? type.toUpperCase() : "ALL";
		targetName = targetName != null ? targetName.toUpperCase() : "ALL";
		try {
			if(!type.equals("ALL")) {
				BlackoutEntity tresult = dao.pIdx.get(type);
				if(tresult != null) {
					BlackoutTarget btarget = tresult.getTargets().get(targetName);
					if(btarget != null) {
						for(BlackoutEvent event : btarget.getEvents().values()) {
							if(!event.isExpired()) {
								if(reason.length() == 0) 
									reason = "Target " + btarget.getTarget() + " : ";
								// The prefix is written once, then each event adds "NAME - reason
								// ". For example, two events give "Target DB1 : CPU - r1 MEM - r2
								// ".
								reason += event.getEvent() + " - " + event.getReason() + " ";
							}
						}
					}
				}					
			}
			// When type is "ALL", the first step is skipped and this step reads the same
			// ALL/ALL/ALL entry as the last step.
			if(reason.length() == 0) {
				BlackoutEntity result = dao.pIdx.get(type);
				if(result != null) {
					BlackoutTarget btarget = result.getTargets().get("ALL");
					if(btarget != null) {
						BlackoutEvent event = btarget.getEvents().get("ALL");
						if(event != null) {
							if(!event.isExpired()) {
								reason = "Target ALL : " + event.getReason();
							}
						}
					}
				}
			}
			if(reason.length() == 0) {
				BlackoutEntity result = dao.pIdx.get("ALL");
				if(result != null) {
					BlackoutTarget btarget = result.getTargets().get(targetName);
					if(btarget != null) {
						BlackoutEvent event = btarget.getEvents().get("ALL");
						if(event != null) {
							if(!event.isExpired()) {
								reason = "Target " + targetName + " : " + event.getReason();
							}
						}
					}
				}
			}
			if(reason.length() == 0) {
				BlackoutEntity result = dao.pIdx.get("ALL");
				if(result != null) {
					BlackoutTarget btarget = result.getTargets().get("ALL");
					if(btarget != null) {
						BlackoutEvent event = btarget.getEvents().get("ALL");
						if(event != null) {
							if(!event.isExpired()) {
								reason = "Target ALL : " + event.getReason();
							}
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return reason;
	}
	
	
	/**
	 * Uses the same fallback order as getReasonByTarget but returns the doCollection flag of the
	 * first unexpired event it finds. Within a target, which event wins depends on HashMap
	 * iteration order. When nothing matches, or a lookup throws, it returns true.
	 */
	public static boolean getDoCollectionByTarget(String type, String targetName) {
		BlackoutEntityDA dao = new BlackoutEntityDA();
		
		type = type != null ? type.toUpperCase() : "ALL";
		targetName = targetName != null ? targetName.toUpperCase() : "ALL";
		try {
			if(!type.equals("ALL")) {
				BlackoutEntity tresult = dao.pIdx.get(type);
				if(tresult != null) {
					BlackoutTarget btarget = tresult.getTargets().get(targetName);
					if(btarget != null) {
						for(BlackoutEvent event : btarget.getEvents().values()) {
							if(!event.isExpired()) {
								return event.doCollection();
							}
						}
					}
				}
			}
			BlackoutEntity result = dao.pIdx.get(type);
			if(result != null) {
				BlackoutTarget btarget = result.getTargets().get("ALL");
				if(btarget != null) {
					BlackoutEvent event = btarget.getEvents().get("ALL");
					if(event != null) {
						if(!event.isExpired()) {
							return event.doCollection();
						}
					}
				}
			}
			result = dao.pIdx.get("ALL");
			if(result != null) {
				BlackoutTarget btarget = result.getTargets().get(targetName);
				if(btarget != null) {
					BlackoutEvent event = btarget.getEvents().get("ALL");
					if(event != null) {
						if(!event.isExpired()) {
							return event.doCollection();
						}
					}
				}
			}
			// Final step: any missing level of ALL/ALL/ALL, or an expired event there, also yields
			// true.
			result = dao.pIdx.get("ALL");
			if(result == null) {
				return true;
			}
			BlackoutTarget btarget = result.getTargets().get("ALL");
			if(btarget == null) {
				return true;
			}
			BlackoutEvent event = btarget.getEvents().get("ALL");
			if(event == null) {
				return true;
			}
			if(!event.isExpired()) {
				return event.doCollection();
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
	
		return true;
	}


	/**
	 * Joins every unexpired event of every target under this type. The "Target X : " prefix is
	 * written only while reason is empty. For example, target A with CPU and target B with MEM
	 * gives "Target A : CPU - r1 , MEM - r2 ". It falls back to ALL/ALL/ALL when nothing is found.
	 */
	public static String getReason(String type) {
		String reason = "";
		
		BlackoutEntityDA dao = new BlackoutEntityDA();
		
		type = type != null ? type.toUpperCase() : "ALL";
		try {
			if(!type.equals("ALL")) {
				BlackoutEntity tresult = dao.pIdx.get(type);
				if(tresult != null) {
					Map<String, BlackoutTarget> targets = tresult.getTargets();
					for(BlackoutTarget btarget : targets.values()) {						
						if(reason.length() != 0)
							reason += ", ";						
						Map<String, BlackoutEvent> tevents = btarget.getEvents();
						for(BlackoutEvent event : tevents.values()) {
							if(!event.isExpired()) {
								if(reason.length() == 0) 
									reason = "Target " + btarget.getTarget() + " : ";
								reason += event.getEvent() + " - " + event.getReason() + " ";
							}
						}
					}
				}					
			}
			if(reason.length() == 0) {
				BlackoutEntity result = dao.pIdx.get("ALL");
				if(result != null) {
					BlackoutTarget btarget = result.getTargets().get("ALL");
					if(btarget != null) {
						BlackoutEvent event = btarget.getEvents().get("ALL");
						if(event != null) {
							if(!event.isExpired()) {
								reason = "Target ALL : " + event.getReason();
							}
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return reason;
	}
	
	/**
	 * Writes one line per event in the form type!target!event!start!end!collect!reason. Records
	 * are read with READ_UNCOMMITTED, so uncommitted changes can show up, and the cursor is closed
	 * after the full scan.
	 */
	public static void print(PrintWriter out) {
		try {
			BlackoutEntityDA dao = new BlackoutEntityDA();
			EntityCursor<BlackoutEntity> results = dao.pIdx.entities();
			Iterator<BlackoutEntity> resultIterator = results.iterator(LockMode.READ_UNCOMMITTED);
			while(resultIterator.hasNext()) {
				BlackoutEntity result = resultIterator.next();
				Map<String, BlackoutTarget> targets = result.getTargets();
				for(BlackoutTarget btarget : targets.values()) {
					for(BlackoutEvent event : btarget.getEvents().values()) {
						out.println(result.getTargetType()+"!"+btarget.getTarget()+"!"+
						event.getEvent()+"!"+event.getStartDate()+"!"+
						event.getEndDate()+"!"+event.doCollection()+"!"+
						event.getReason());
					}
				}
			}
			results.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Recomputes size as a side effect of purging expired events.
	 */
	public static void setSize() {
		removeExpired();
	}
	
	/**
	 * An event is removed when its end date is more than four hours before now. For example, at
	 * 12:00 the cutoff is 08:00, so an event ending at 07:59 is dropped and one ending at 08:30 is
	 * kept. Any target or type record left empty is deleted, and size is rebuilt from the records
	 * that remain.
	 */
	public static void removeExpired() {		
		int blsize = 0;
		Transaction txn = null;
		
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			
			BlackoutEntityDA dao = new BlackoutEntityDA();
			EntityCursor<BlackoutEntity> results = dao.pIdx.entities();
			Iterator<BlackoutEntity> resultIterator = results.iterator(LockMode.READ_UNCOMMITTED);
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.HOUR, -4);
			Date currDate = cal.getTime();
			TFACLogger.logger.debug("Current Date [-4 Hours] for Expiry in Blackout : "+currDate);
			while(resultIterator.hasNext()) {
				BlackoutEntity result = resultIterator.next();
				Map<String, BlackoutTarget> targets = result.getTargets();
				// Removal goes through the iterators so that the maps can shrink during the scan
				// without a ConcurrentModificationException.
				Iterator<String> bIterator = targets.keySet().iterator();
				while(bIterator.hasNext()) {
					boolean remove_target = false;
					BlackoutTarget btarget = targets.get(bIterator.next());
					Map<String, BlackoutEvent> tevents = btarget.getEvents();
					Iterator<String> tIterator = tevents.keySet().iterator();
					while(tIterator.hasNext()) {
						BlackoutEvent event = tevents.get(tIterator.next());
						Date bodate = event.getEndDate();
						if(currDate.after(bodate)) {
							TFACLogger.logger.info("Removing Expired Blackout - Type : "+result.getTargetType()+
									", Target "+btarget.getTarget()+", Event "+event.getEvent()+
									", End Date : "+event.getEndDate());
							tIterator.remove();
							remove_target = true;
						}
					}
					// A record is written back or deleted only when at least one of its events was
					// removed. Untouched records cause no writes.
					if(remove_target) {
						TFACLogger.logger.debug("RemoveExpired - Target : "+btarget.getTarget()+", Events Size : " + tevents.size());
						if(tevents.isEmpty()) {
							bIterator.remove();
						} else {							
							BlackoutTarget rbTarget = targets.get(btarget.getTarget());
							rbTarget.setEvents(tevents);
						}
						TFACLogger.logger.debug("RemoveExpired - Target Type : "+result.getTargetType()+", Target Size : " + targets.size());
						if(targets.isEmpty()) {
							TFACLogger.logger.debug("Removed Blackout Type in removeExpired : "+result.getTargetType());
							dao.pIdx.delete(txn, result.getTargetType());
							blsize--;
						} else {
							TFACLogger.logger.debug("Updated Blackout Type in removeExpired : "+result.getTargetType());
							result.setTargets(targets);
							dao.pIdx.put(txn, result);
						}
					}
				}
				// Each record adds one here, and a deleted record has already subtracted one, so
				// blsize ends as the number of records that remain.
				blsize++;
			}
			results.close();
						
			txn.commit();
			txn = null;
			TFACLogger.logger.debug("Blackout Size : " + blsize);
		} catch(Exception e) {
			e.printStackTrace();
			if(txn != null)
				txn.abort();
		}
		
		// size is assigned even when the scan failed partway, in which case it holds the partial
		// count.
		size = blsize;
	}
	
	/**
	 * Returns true when the map's event falls under an unexpired blackout whose doCollection flag
	 * is false. Expired entries are purged first. The "ALL" type entity is checked first, followed
	 * by the component's type entity.
	 */
	public static boolean isValidBlackout(EventMapEntity map) {
		boolean status = false;
		
		if(map == null) {
			TFACLogger.logger.debug("EventMapEntity is null in isValidBlackout");
			return status;
		}
		
		// Purging first means events that ended more than four hours ago are no longer present for
		// the matching below.
		removeExpired();
		
		try {
			String component = null;
			String database = null;
			// Component and database come from the FileEntity stored under the map's file name.
			// Without a file name both stay null, and only "ALL" targets can match.
			if(map.getFileName() != null) {
				FileEntityDA fileDA = new FileEntityDA();
				FileEntity fileInfo = fileDA.pIdx.get(map.getFileName());
				component = fileInfo.getComponent();
				database = fileInfo.getDatabase();
			}

			TFACLogger.logger.debug("EventMapEntity Component : "+component);
			TFACLogger.logger.debug("EventMapEntity Database : "+database);
			// Files tagged RDBMS are matched against the DATABASE blackout type.
			if(component != null && component.equalsIgnoreCase("RDBMS")) {
				component = "DATABASE";	
				TFACLogger.logger.debug("Component updated to : "+component);
			}
			BlackoutEntityDA dao = new BlackoutEntityDA();
			BlackoutEntity result = null;
			// The ALL record is read first. If it is absent, the component's record is used alone.
			// If it is present, the component's record is loaded as well, and both target sets are
			// searched.
			result = dao.pIdx.get("ALL");
			if(result == null && component != null) {				
				result = dao.pIdx.get(component.toUpperCase());
			}
			BlackoutEntity cresult = null;
			if(result != null && component != null && result.getTargetType().equals("ALL")) {
				cresult = dao.pIdx.get(component.toUpperCase());
			}
			if(result == null) {
				TFACLogger.logger.debug("Unable to find blackout details in TFA");
				return status;
			}
			TFACLogger.logger.debug("Found Blackout - Type : "+result.getTargetType());
			List<BlackoutTarget> btargets = new ArrayList<BlackoutTarget>(result.getTargets().values());
			if(cresult != null) {
				TFACLogger.logger.debug("Found Blackout - Type : "+cresult.getTargetType());
				btargets.addAll(cresult.getTargets().values());
			}
			for(BlackoutTarget btarget : btargets) {
				TFACLogger.logger.debug("Found Blackout - Target : "+btarget.getTarget());
				// A target applies when it is "ALL" or equals the component or database name in
				// uppercase.
				if(btarget.getTarget().equals("ALL") || 
					((component != null) && btarget.getTarget().equals(component.toUpperCase())) ||
					((database != null) && btarget.getTarget().equals(database.toUpperCase()))) {
					String eventString = map.getStr();
					TFACLogger.logger.debug("Event String : "+eventString);
					TFACLogger.logger.debug("Blackout Events : "+btarget.getEvents().keySet());
					for(BlackoutEvent event : btarget.getEvents().values()) {	
						TFACLogger.logger.debug("Blackout Event : "+event.getEvent()+", End Date : "+event.getEndDate());
						// The map timestamp must fall between the start and end dates. The event
						// matches by substring of the event string or by the "ALL" wildcard.
						if(!map.getTimestamp().before(event.getStartDate()) && map.getTimestamp().before(event.getEndDate()) && 
							(eventString.toUpperCase().indexOf(event.getEvent()) != -1 ||
							event.getEvent().equals("ALL"))) {
							TFACLogger.logger.debug("Map Event String matches Blackout Event : "+event.getEvent());
							TFACLogger.logger.debug("Blackout docollection flag : "+event.doCollection());
							// A matching event with collection enabled does not end the search. A
							// later matching event with collection disabled still sets status to
							// true, and that result ends both loops.
							if(event.doCollection()) {
								TFACLogger.logger.debug("Setting status to false as docollection is true");
								status = false;
							} else {
								status = true;
								break;
							}
						}
					}
					if(status)
						break;
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			// Any failure, such as a file name with no stored FileEntity, yields false, so the
			// event is not blacked out.
			status = false;
		}
		
		if(status) {
			TFACLogger.logger.error("Blackout is set for event string : "+map.getStr());
			TFACLogger.logger.info("Blackout is set for event string : "+map.getStr());
		} else {
			TFACLogger.logger.debug("Blackout not set for event string : "+map.getStr());
		}

		return status;
	}	
	
	
}
