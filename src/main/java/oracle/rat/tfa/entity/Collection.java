/*
 * Holds one diagnostic collection record in the Berkeley DB store, keyed by collectionId. The
 * constructor fixes where and by whom the collection was made and builds the first zip list. The
 * setters then fill in request details and statistics as the collection runs. store() saves the
 * current state, replacing the earlier record of the same id.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.rat.tfa.singletons.DbManager;

/**
 * A diagnostic collection: where and for whom it was made, its nodes, components and time range,
 * the zip files it produced and its statistics (sizes in units of 1000 bytes, time in seconds).
 */
@Entity
public class Collection {

	@PrimaryKey
	private String collectionId;
	private Date collectionDate;
	private String requestHost;
	private String hostname;
	private String collectionDir;
	private String zipName;
	private String logName;
	private String tfaVersion;
	private String buildId;
	private boolean manual;
	private Set<String> nodeList;
	private Set<String> componentList;
	private Set<String> events;
	private Date startTime;
	private Date endTime;
	private String requestUser;
	private String tempFile;
	/**
	 * Number of numbered extra zips; setZiplist reads it to name them.
	 */
	private int additionalZipCounter;
	/**
	 * Built by setZiplist, so it reflects additionalZipCounter only as of the last call.
	 */
	private List<String> zipList;
	private int filesInRange;
	private long sizeOfFilesInRange;
	private int numTrimmedFiles;
	private long trimSavings;
	private long sizeOfExtraFiles;
	private long sizeOfFilesBeforeZip;
	private long zipFileSize;
	/**
	 * A boxed Long, so it can stay null until the collection time is known.
	 */
	private Long collectionTime;

	/**
	 * Needed by the persistence library to rebuild stored records.
	 */
	private Collection() {}

	public Collection(String collectionId, Date collectionDate, String requestHost, String hostname,
			String collectionDir, String zipName, String logName, String tfaVersion, String buildId, boolean manual) {
		this.collectionId = collectionId;
		this.collectionDate = collectionDate;
		this.requestHost = requestHost;
		this.hostname = hostname;
		this.collectionDir = collectionDir;
		this.zipName = zipName;
		this.logName = logName;
		this.tfaVersion = tfaVersion;
		this.buildId = buildId;
		this.manual = manual;
		// The counter is still 0 here, so the list holds only zipName; call setZiplist again after
		// setAdditionalZipCounter to add the numbered zips.
		setZiplist();
	}

	public void store() {
		// put replaces the stored record with the same id, so values set afterwards persist only
		// when store runs again.
		DbManager.getInstance().getAllEntities(Collection.class).put(this);
	}

	public String getCollectionId() {
		return collectionId;
	}

	public Date getCollectionDate() {
		return collectionDate;
	}

	public String getCollectionDir() {
		return collectionDir;
	}

	public String getZipFileName() {
		return zipName;
	}

	public String getLogFileName() {
		return logName;
	}

	public Set<String> getComponentList() {
		return componentList;
	}

	public void setComponentList(Set<String> componentList) {
		// The node, component and event sets are copied, so later changes to the caller's set do
		// not reach this record; passing null throws NullPointerException.
		this.componentList = new HashSet<>(componentList);
	}

	public Set<String> getNodeList() {
		return nodeList;
	}

	public void setNodeList(Set<String> nodeList) {
		this.nodeList = new HashSet<>(nodeList);
	}

	public void setEvents(Set<String> events) {
		this.events = new HashSet<>(events);
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getRequestUser() {
		return requestUser;
	}

	public void setRequestUser(String requestUser) {
		this.requestUser = requestUser;
	}

	public void setTempFile(String tempFile) {
		this.tempFile = tempFile;
	}

	public void setAdditionalZipCounter(int additionalZipCounter) {
		this.additionalZipCounter = additionalZipCounter;
	}

	/** The zip and its numbered parts: x.zip, x_1.zip ... x_n.zip for n additional zips. */
	public void setZiplist() {
		zipList = new ArrayList<>();
		zipList.add(zipName);
		// replace removes every ".zip" in the name, not only the suffix. For example, zipName
		// host.zip with a counter of 2 gives host.zip, host_1.zip, host_2.zip.
		String base = zipName.replace(".zip", "");
		for (int i = 1; i <= additionalZipCounter; i++)
			zipList.add(base + "_" + i + ".zip");
	}

	public void setFilesInRange(int filesInRange) {
		this.filesInRange = filesInRange;
	}

	public void setSizeOfFilesInRange(long sizeOfFilesInRange) {
		this.sizeOfFilesInRange = sizeOfFilesInRange;
	}

	public void setNumTrimmedFiles(int numTrimmedFiles) {
		this.numTrimmedFiles = numTrimmedFiles;
	}

	public void setTrimSavings(long trimSavings) {
		this.trimSavings = trimSavings;
	}

	public void setSizeOfExtraFiles(long sizeOfExtraFiles) {
		this.sizeOfExtraFiles = sizeOfExtraFiles;
	}

	public void setSizeOfFilesBeforeZip(long sizeOfFilesBeforeZip) {
		this.sizeOfFilesBeforeZip = sizeOfFilesBeforeZip;
	}

	public void setZipFileSize(long zipFileSize) {
		this.zipFileSize = zipFileSize;
	}

	public void setCollectionTime(Long collectionTime) {
		this.collectionTime = collectionTime;
	}
}
