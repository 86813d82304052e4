/*
 * Lays one daemon whose tfa_directories.txt names a crs folder and allows tfatest, then drives the
 * directory commands over nonRoot, root and a tfatest session, comparing each whole reply against
 * exact lines. row builds host!path!components!policy!permission!root with paths under the
 * fixture's dirs folder. The first test ends with only crs listed again, so the second test's
 * expectations hold whichever runs first.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The monitored directories: added from tfa_directories.txt and by the words of both ports, shown, changed, removed. */
public class DirectoryCommandsTest {
    private static DaemonFixture d;
    private static String dirs;

    @BeforeClass
    public static void start() throws Exception {
        // The user must exist before the appended allowed_users.txt line and the daemon start make
        // use of it.
        DaemonFixture.osUser("tfatest");
        d = new DaemonFixture("directories");
        dirs = new File(d.dir, "dirs").getPath();
        // crs is listed from the start, db and db/trace are added and removed by the test, and
        // other is added only through the peer check.
        for (String sub : new String[] {"crs", "db/trace", "other"}) new File(dirs, sub).mkdirs();
        d.append("tfa_directories.txt", "CRS_DIAGDEST=" + dirs + "/crs").append("internal/allowed_users.txt", "tfatest").start();
    }

    @AfterClass
    public static void stop() throws Exception {
        d.stop();
    }

    private static void expect(List<String> reply, String... lines) {
        // Joining both sides on newlines makes any extra, missing or reordered line fail with the
        // whole reply in the message.
        assertEquals(String.join("\n", lines), String.join("\n", reply));
    }

    private static String row(String dir, String comps, String policy, String perm) {
        // Every row expected here ends in root, including directories added over the non-root
        // port.
        return d.host + "!" + dirs + "/" + dir + "!" + comps + "!" + policy + "!" + perm + "!root";
    }

    @Test
    public void addPrintChangeAndRemove() throws Exception {
        // The first filter field selects by component (RDBMS below) and the third by permission
        // (public below); all lets every row through.
        expect(d.nonRoot("printdirectories:all:all:all"), row("crs", "[CRS]", "exclusions", "public"), "DONE");
        // The -r components and -noexclusions show in the row as [RDBMS, ASM] and noexclusions,
        // and the new directory starts private.
        expect(d.nonRoot("adddirectory:" + dirs + "/db:-r rdbms,asm:-d orcl:-i orcl1:-noexclusions:-node local"),
            "SUCCESS. Added directory " + dirs + "/db to TFA");
        expect(d.root("adddirectory:" + dirs + "/db/trace:-collectall"), "SUCCESS. Added directory " + dirs + "/db/trace to TFA");
        // db/trace, added with no components, is left out by the RDBMS filter.
        expect(d.nonRoot("printdirectories:RDBMS:all:all:"), row("db", "[RDBMS, ASM]", "noexclusions", "private"), "DONE");
        // The -d and -i values given with -r asm come back for asm; checkdbexistence finds ORCL
        // though orcl was given.
        expect(d.nonRoot("getsubcompvalues:asm"), "database=orcl", "instance=orcl1", "DONE");
        expect(d.nonRoot("checkdbexistence:ORCL"), "DB EXISTS", "DONE");
        expect(d.nonRoot("checkdbexistence:nodb"), "DB DOES NOT EXIST", "DONE");
        expect(d.nonRoot("modifydirectorypermission:" + dirs + "/db:public"), "SUCCESS. Permission of " + dirs + "/db set to public");
        expect(d.root("printdirectories:all:all:public"), row("crs", "[CRS]", "exclusions", "public"),
            row("db", "[RDBMS, ASM]", "noexclusions", "public"), row("db/trace", "[]", "exclusions", "public"), "DONE");
        // After db's subdirectories and then db itself are removed, only crs remains.
        expect(d.nonRoot("removesubdirectories:" + dirs + "/db"), "DONE");
        expect(d.nonRoot("removedirectory:" + dirs + "/db"), "SUCCESS. Removed directory " + dirs + "/db from TFA");
        expect(d.nonRoot("printdirectories"), row("crs", "[CRS]", "exclusions", "public"), "DONE");

        // A peer's check: a directory found here is added once the peer is done; a removed one is not.
        expect(d.root("checkdirectory:" + dirs + "/other"), "SUCCESS");
        expect(d.root("checkdirectory:" + dirs + "/db"), "SUCCESS");
        expect(d.root("donecheckingdirectory:"), "SUCCESS");
        // Three lines are crs, other and DONE: other is added after donecheckingdirectory, while
        // db, removed earlier, is not added back.
        assertEquals(3, d.nonRoot("printdirectories").size());
        assertTrue(d.nonRoot("printdirectories").contains(row("other", "[]", "exclusions", "public")));
        // The host after the path names this node; the list returns to crs alone.
        expect(d.root("removedirectory:" + dirs + "/other:" + d.host), "SUCCESS. Removed directory " + dirs + "/other from TFA");
        expect(d.nonRoot("printdirectories"), row("crs", "[CRS]", "exclusions", "public"), "DONE");
    }

    @Test
    public void refusesMissingSystemAndForeignDirectories() throws Exception {
        expect(d.nonRoot("adddirectory:" + dirs + "/none"), "FAILED. Directory " + dirs + "/none does not exist.");
        // /usr/lib over the non-root port gets a general no-directories line, while /tmp over root
        // gets the system-directory refusal.
        expect(d.nonRoot("adddirectory:/usr/lib"), "No directories were added to TFA");
        expect(d.root("adddirectory:/tmp"), "FAILED. /tmp is a system directory and can not be added to TFA");
        expect(d.root("adddirectory:" + dirs + "/crs"), "FAILED. Directory " + dirs + "/crs is already in TFA");
        // The permission refusal comes before the already-in-TFA one that the same crs path gets
        // over root.
        expect(d.session("tfatest", "adddirectory:" + dirs + "/crs"),
            "User tfatest does not have permission to add the directory " + dirs + "/crs", "FAILED");
        expect(d.session("tfatest", "removedirectory:" + dirs + "/crs"),
            "User tfatest does not have permission to remove the directory " + dirs + "/crs", "FAILED");
        expect(d.nonRoot("removedirectory:" + dirs + "/none"), "FAILED. Directory " + dirs + "/none is not in TFA");
    }
}
