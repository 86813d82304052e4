/*
 * Reads a collection's set of upload files from the older store. With only a private constructor,
 * instances come only from stored records.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Set;

/** The uploads of one collection in the old store; UploadCollection moves them to TFACollectionUploadInfoNew. */
@Entity
public class TFACollectionUploadInfo {

	@PrimaryKey
	private String collectionID;
	private Set<CollectionUploadFile> collections;

	private TFACollectionUploadInfo() {}

	public String getCollectionID() {
		return collectionID;
	}

	public Set<CollectionUploadFile> getCollections() {
		return collections;
	}
}
