/*
 * Each instance obtains the FileEntity primary index from DbManager at construction;
 * TFAScanningMainOD looks files up in it by canonical path.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the FileEntity records (keyed by full path). */
public class FileEntityDA {
	public final PrimaryIndex<String, FileEntity> pIdx = DbManager.getInstance().getAllEntities(FileEntity.class);
}
