/*
 * Berkeley DB entity for a collection zip, keyed by its full file name and indexed a second time
 * by uuid. It records the short name, the host names, the collected time range, when it was made,
 * whether it is remote, and the triggering events. getZipForUUID looks an entity up through the
 * secondary index on uuid.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import oracle.rat.tfa.singletons.DbManager;

/**
 * A collection zip made on a host (or awaited from a remote one), keyed by its full file name and
 * found again by its uuid; it keeps the time range collected and the events that triggered it.
 */
@Entity
public class ZipEntity {

	@PrimaryKey
	private String fileNameFull;
	private String fileNameShort;
	/**
	 * MANY_TO_ONE lets several zips share one uuid. Each new instance starts with a random UUID,
	 * and changeUuid replaces it.
	 */
	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	private String uuid = UUID.randomUUID().toString();
	private String hostname;
	private String hostnameFull;
	private Date startDate;
	private Date endDate;
	/**
	 * Set when the object is constructed, not when it is stored.
	 */
	private Date dateCreated = new Date();
	private boolean isRemote;
	private List<Map<String, String>> events;

	private ZipEntity() {}

	public ZipEntity(String fileNameFull, String fileNameShort, String hostname, String hostnameFull, Date startDate, Date endDate) {
		this.fileNameFull = fileNameFull;
		this.fileNameShort = fileNameShort;
		this.hostname = hostname;
		this.hostnameFull = hostnameFull;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public static ZipEntity getZipForUUID(String uuid) {
		// The secondary index is opened on the field named "uuid" with String keys. get returns
		// null when no zip has that uuid.
		return DbManager.getInstance().getEntityStore()
				.getSecondaryIndex(DbManager.getInstance().getAllEntities(ZipEntity.class), String.class, "uuid").get(uuid);
	}

	public String getFileNameFull() {
		return fileNameFull;
	}

	public String getFileNameShort() {
		return fileNameShort;
	}

	public String getUuid() {
		return uuid;
	}

	public void changeUuid(String uuid) {
		// The secondary index follows the new value only after this entity is put into the store
		// again.
		this.uuid = uuid;
	}

	public String getHostname() {
		return hostname;
	}

	public String getHostnameFull() {
		return hostnameFull;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setIsRemote(boolean isRemote) {
		this.isRemote = isRemote;
	}

	public List<Map<String, String>> getEvents() {
		return events;
	}

	public void setEvents(List<Map<String, String>> events) {
		this.events = events;
	}
}
