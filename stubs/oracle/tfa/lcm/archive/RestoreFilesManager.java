// Stand-in for the maker's log-archive component: with no archive configured there is nothing to restore.
package oracle.tfa.lcm.archive;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import oracle.tfa.lcm.LCMException;

public class RestoreFilesManager {
    public List<Path> restore(LocalDateTime from, LocalDateTime to) throws LCMException {
        throw new LCMException("No log archive is configured");
    }
}
