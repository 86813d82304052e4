/*
 * Stores a collection's set of upload files under its collection id, taking over from the older
 * TFACollectionUploadInfo records.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Set;

/** The uploads of one collection's files. */
@Entity
public class TFACollectionUploadInfoNew {

	@PrimaryKey
	private String collectionID;
	private Set<CollectionUploadFile> collections;

	private TFACollectionUploadInfoNew() {}

	public TFACollectionUploadInfoNew(String collectionID, Set<CollectionUploadFile> collections) {
		this.collectionID = collectionID;
		// The set is kept as passed and returned as-is by getCollections, so later changes to it
		// show in this object.
		this.collections = collections;
	}

	public String getCollectionID() {
		return collectionID;
	}

	public Set<CollectionUploadFile> getCollections() {
		return collections;
	}
}
