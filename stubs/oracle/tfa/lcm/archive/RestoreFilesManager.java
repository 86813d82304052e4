// Stand-in for the maker's log-archive component: restores the files of the archive folder (LCM_ARCHIVE_DIR, see
// LCMUtils) whose modification time falls in the window, in place.
package oracle.tfa.lcm.archive;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.common.LCMUtils;

public class RestoreFilesManager {
    public List<Path> restore(LocalDateTime from, LocalDateTime to) throws LCMException {
        File[] files = LCMUtils.isLcmConfigured() ? LCMUtils.archiveDir().listFiles(File::isFile) : null;
        if (files == null)
            throw new LCMException("No log archive is configured");
        long start = from.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long end = to.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        List<Path> restored = new ArrayList<>();
        for (File f : files)
            if (f.lastModified() >= start && f.lastModified() <= end)
                restored.add(f.toPath());
        return restored;
    }
}
