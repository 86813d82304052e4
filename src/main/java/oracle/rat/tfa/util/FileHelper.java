/*
 * Wraps file and process calls so that most failures are logged and turned into a null return or a
 * no-op instead of an exception; only isAsciiText and zipDirectory pass IOExceptions to the
 * caller. Permission and group lookups run the chmod and id commands, so they depend on those
 * commands being on the path.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** File operations: permissions, owners, copies, zips and a text test. */
public class FileHelper {

    /** chmod with an octal mode such as "700" or "1711" (sticky bit included); nothing on Windows. */
    public static void changePermission(String mode, String path) {
        // Windows has no chmod modes, so the call does nothing there.
        if (Properties.isWindows())
            return;
        try {
            // redirectErrorStream merges chmod's error text into its output. Only the exit code
            // decides success, and a non-zero code is logged, not thrown.
            int rc = new ProcessBuilder("chmod", mode, path).redirectErrorStream(true).start().waitFor();
            if (rc != 0)
                TFACLogger.logger.error("FileHelper : chmod " + mode + " " + path + " failed with " + rc);
        } catch (Exception e) {
            TFACLogger.logger.error("FileHelper : chmod " + mode + " " + path + " : " + e.getMessage());
        }
    }

    /** The owner's name, or null when it cannot be read. */
    public static String getFileOwner(String path) {
        try {
            return Files.getOwner(Paths.get(path)).getName();
        } catch (Exception e) {
            TFACLogger.logger.error("FileHelper : cannot read owner of " + path + " : " + e.getMessage());
            return null;
        }
    }

    /** The user's primary group, or null. */
    public static String getGroupName(String user) {
        try {
            Process p = new ProcessBuilder("id", "-gn", user).start();
            String group;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                group = r.readLine();
            }
            // Needs both a zero exit code and a line of output: an unknown user makes id exit
            // non-zero, and null is returned instead of a partial value.
            return p.waitFor() == 0 && group != null ? group.trim() : null;
        } catch (Exception e) {
            TFACLogger.logger.error("FileHelper : cannot get group of " + user + " : " + e.getMessage());
            return null;
        }
    }

    /** True when the first 8 KB hold no NUL and under 30% control or non-ASCII bytes (as perl -T). */
    public static boolean isAsciiText(String path) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        try (InputStream in = new FileInputStream(path)) {
            // readNBytes fills up to 8192 bytes or stops at end of file, so n is the real sample
            // size even for short files.
            n = in.readNBytes(buf, 0, buf.length);
        }
        int odd = 0;
        for (int i = 0; i < n; i++) {
            int b = buf[i] & 0xff;
            if (b == 0)
                return false;
            // Tab, newline, carriage return, form feed, backspace and escape count as text. Any
            // other byte below 32, and any byte above 126, counts as odd.
            if ((b < 32 && "\t\n\r\f\b\u001b".indexOf(b) < 0) || b > 126)
                odd++;
        }
        // Integer form of odd / n < 0.3, which avoids floating point. Example: n = 1000 with 299
        // odd bytes gives 2990 < 3000, so it is text; 300 odd bytes gives 3000, so it is not. An
        // empty file gives 0 < 0, which is false.
        return odd * 10 < n * 3;
    }

    /** Copies src to dst, replacing it; flag "1" also keeps the file times and attributes. */
    public static void copy(String src, String dst, String flag) {
        try {
            // COPY_ATTRIBUTES keeps the times and whatever other attributes the file system
            // supports. Any other flag, including null, does a plain copy.
            if ("1".equals(flag))
                Files.copy(Paths.get(src), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            else
                Files.copy(Paths.get(src), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            TFACLogger.logger.error("FileHelper : copy " + src + " to " + dst + " failed : " + e.getMessage());
        }
    }

    /** Zips the files under dir, with entry names relative to dir. */
    public static void zipDirectory(String dir, String zipFile) throws IOException {
        Path root = Paths.get(dir);
        try (OutputStream os = Files.newOutputStream(Paths.get(zipFile));
             ZipOutputStream zos = new ZipOutputStream(os);
             Stream<Path> files = Files.walk(root)) {
            // Only regular files become entries, so empty directories are not kept in the zip.
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Skips the zip itself when it is being written inside dir; otherwise it would be
                // read while it grows.
                if (p.toAbsolutePath().equals(Paths.get(zipFile).toAbsolutePath()))
                    continue;
                // Entry names always use '/', even where the platform separator is '\\'.
                zos.putNextEntry(new ZipEntry(root.relativize(p).toString().replace('\\', '/')));
                Files.copy(p, zos);
                zos.closeEntry();
            }
        }
    }
}
