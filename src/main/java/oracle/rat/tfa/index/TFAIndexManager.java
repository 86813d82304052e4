/*
 * Maintenance operations on the file-based Lucene indexes under Properties.outputDir. delete runs
 * a JSON-built query against the chosen indexer inside a ProtectWrite bracket and then commits.
 * getDataTypes merges the schema's types with the data_type terms actually present in the index.
 * restoreIndex swaps an index and its "_t" companion for their backups and sets the redo log aside
 * for replay.
 */
package oracle.rat.tfa.index;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.TreeSet;

import javax.json.Json;
import javax.json.JsonArrayBuilder;

import oracle.rat.tfa.singletons.ProtectWrite;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/** Index maintenance: deleting by criteria, listing data types, restoring an index from its backup. */
public class TFAIndexManager {

	/** Deletes the documents matching the JSON criteria from the metadata ("metadata") or data index. */
	public static void delete(String jsonQuery, String indexType) throws IOException {
		// Any type other than "metadata" (ignoring case), including null, selects the data index.
		TFAIndexer indexer = "metadata".equalsIgnoreCase(indexType) ? IndexGlobals.metadataIndexer : IndexGlobals.dataIndexer;
		IndexWriter writer = indexer.getWriter();
		// endWrite runs in finally, so an error while building or running the query still releases
		// the write guard. The commit follows, outside the guard.
		ProtectWrite.getInstance().beginWrite(writer);
		try {
			writer.deleteDocuments(TFAIndexSearcher.buildQuery(jsonQuery));
		} finally {
			ProtectWrite.getInstance().endWrite(writer);
		}
		indexer.commit();
		TFACLogger.indexlogger.debug("TFAIndexManager deleted " + indexType + " documents matching " + jsonQuery);
	}

	/** The data types of the schema and of the data index, as {"data_types":[...]}. */
	public static String getDataTypes(String tfaHome) {
		// The TreeSet sorts and removes duplicates. Index terms are lower-cased before merging;
		// schema keys are added as they are.
		TreeSet<String> types = new TreeSet<>(IndexGlobals.loadSchema(tfaHome).keySet());
		String indexDir = Properties.outputDir + File.separator + "index";
		// A missing or unreadable index is logged only at debug level, and the result then lists
		// just the schema types, for example {"data_types":["cpu","disk"]}.
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexDir)))) {
			Terms terms = MultiTerms.getTerms(reader, "data_type");
			if (terms != null) {
				TermsEnum te = terms.iterator();
				for (BytesRef t = te.next(); t != null; t = te.next())
					types.add(t.utf8ToString().toLowerCase());
			}
		} catch (IOException e) {
			TFACLogger.indexlogger.debug("TFAIndexManager getDataTypes: cannot read " + indexDir + ": " + e);
		}
		JsonArrayBuilder list = Json.createArrayBuilder();
		types.forEach(list::add);
		return Json.createObjectBuilder().add("data_types", list).build().toString();
	}

	/**
	 * Replaces <outputDir>/<name> and <name>_t with their copies under <outputDir>/backup (an index
	 * without a copy is removed, to be recreated empty) and turns backup/<name>Redo.log into
	 * <name>Redo.log.bkp for the caller to replay.
	 */
	public static void restoreIndex(String indexName) throws IOException {
		String backupDir = Properties.outputDir + File.separator + "backup";
		for (String name : new String[] { indexName, indexName + "_t" }) {
			File target = new File(Properties.outputDir, name);
			File copy = new File(backupDir, name);
			// The current directory is always deleted first, so when no backup exists the index is
			// left absent.
			Utilities.deleteDirectory(target.getPath());
			if (copy.isDirectory())
				FileUtils.copyDirectory(copy, target);
			TFACLogger.indexlogger.info("TFAIndexManager restored " + target + (copy.isDirectory() ? " from " + copy : " as a new index"));
		}
		File redo = new File(backupDir, indexName + "Redo.log");
		// REPLACE_EXISTING overwrites any .bkp left by an earlier restore.
		if (redo.exists())
			Files.move(redo.toPath(), Paths.get(backupDir, indexName + "Redo.log.bkp"), StandardCopyOption.REPLACE_EXISTING);
	}
}
