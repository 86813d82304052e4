/*
 * Runnable that carries out one collection action. It resolves the zip named in the action
 * arguments under the receiver folder and extracts it into a folder named after the zip, beside
 * it. For each extracted file it adds a "file" record to metadataindex and, through indexLines,
 * one "line" record per text line to dataindex. The action is marked RUNNING, then complete or
 * failed, and is stored in either case. Bugfiles reuses indexLines with its own record type.
 */
package oracle.rat.tfa.receiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.json.Json;

import org.apache.lucene.document.Document;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Processes a collection zip received from a collector (action args: its path, absolute or
 * relative to the receiver folder, and inside it): unzips it beside itself and indexes each file
 * in the metadata index and each text line in the data index.
 */
public class ProcessCollection implements Runnable {
  /**
   * Lines per add and commit: 2500 lines go in as 1000, 1000 and 500.
   */
  private static final int BATCH = 1000;
  private final Action action;

  public ProcessCollection(Action action) {
    this.action = action;
  }

  public void run() {
    action.setActionStatus("RUNNING");
    try {
      // Canonical paths have symlinks and ".." resolved, so the prefix test compares real
      // locations.
      File root = RGlobal.receiverDir().getCanonicalFile();
      File zip = new File(action.getActionRequestArgs().trim());
      // A relative argument is taken from the receiver folder.
      zip = (zip.isAbsolute() ? zip : new File(root, zip.getPath())).getCanonicalFile();
      // Rejects a zip outside the receiver folder or one that does not exist.
      if (!zip.toPath().startsWith(root.toPath()) || !zip.isFile()) {
        throw new IOException("no collection " + zip + " under " + root);
      }
      // "web1.zip" gives the collection and folder name "web1".
      String name = zip.getName().replaceFirst("\\.zip$", "");
      Path out = new File(zip.getParentFile(), name).toPath();
      // The folder holding the zip is taken as the host name.
      String host = zip.getParentFile().getName();
      List<Path> files = new ArrayList<Path>();
      try (ZipFile zf = new ZipFile(zip)) {
        for (ZipEntry e : Collections.list(zf.entries())) {
          // Each entry path is normalised and must stay under the output folder; entries that
          // climb out with ".." and directory entries are skipped, since parent folders are
          // created as needed.
          Path p = out.resolve(e.getName()).normalize();
          if (e.isDirectory() || !p.startsWith(out)) {
            continue;
          }
          Files.createDirectories(p.getParent());
          try (InputStream in = zf.getInputStream(e)) {
            // Overwrites files left by an earlier run on the same zip.
            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
          }
          files.add(p);
        }
      }
      // Indexing starts only after extraction, so every file exists before its first record is
      // added.
      for (Path p : files) {
        MetadataIndexer.add(RGlobal.indexDir("metadataindex").getPath(), Collections.singletonList(MetadataIndexer.toDocument(
            Json.createObjectBuilder().add("data_type", "file").add("hostname", host).add("collection", name)
                .add("source_file", p.getFileName().toString()).add("source_path", p.toString()).add("size", Files.size(p)).build())));
        indexLines(p.toFile(), "line", host, name);
      }
      TFACLogger.logger.info("ProcessCollection: indexed " + files.size() + " files of " + zip);
      action.setActionComplete();
    } catch (Exception e) {
      TFACLogger.logger.error("ProcessCollection: " + e.getMessage());
      // A null message is recorded as "null".
      action.setActionFailed(String.valueOf(e.getMessage()));
    }
    // Stored after success or failure alike.
    action.store();
  }

  /** Indexes the lines of a text file (one without NUL bytes) in the data index as records of type. */
  static void indexLines(File f, String type, String host, String collection) throws IOException {
    byte[] head = new byte[4096];
    int n;
    try (InputStream in = Files.newInputStream(f.toPath())) {
      // Only the first 4096 bytes are checked; read returns -1 on an empty file, so n becomes 0
      // and the file passes but yields no records.
      n = Math.max(in.read(head), 0);
    }
    for (int i = 0; i < n; i++) {
      // A NUL byte marks the file as binary, and it is skipped without records.
      if (head[i] == 0) {
        return;
      }
    }
    String index = RGlobal.indexDir("dataindex").getPath();
    List<Document> docs = new ArrayList<Document>();
    // ISO-8859-1 maps every byte to a character, so no byte can cause a decoding error.
    try (BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.ISO_8859_1)) {
      String line;
      int no = 0;
      while ((line = r.readLine()) != null) {
        docs.add(MetadataIndexer.toDocument(Json.createObjectBuilder().add("data_type", type).add("hostname", host)
            .add("collection", collection).add("source_file", f.getName()).add("source_path", f.getPath())
            .add("line", ++no).add("msg", line).build()));
        if (docs.size() == BATCH) {
          MetadataIndexer.add(index, docs);
          docs = new ArrayList<Document>();
        }
      }
    }
    // Adds the last, partial batch.
    if (!docs.isEmpty()) {
      MetadataIndexer.add(index, docs);
    }
  }
}
