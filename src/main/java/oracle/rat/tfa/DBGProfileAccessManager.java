/*
 * Profiles are Profile entities in ProfileDA's primary index, keyed by profile name.
 * getAllProfiles copies them in key order, and removeTFAProfile deletes one by name.
 */
package oracle.rat.tfa;

import java.util.ArrayList;
import java.util.List;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.db.DataAccessor.ProfileDA;
import oracle.rat.tfa.entity.Profile;

/** The stored debug-level profiles (set by "dbglevel"), re-applied when the daemon starts. */
public class DBGProfileAccessManager {

  public static List<Profile> getAllProfiles() {
    List<Profile> profiles = new ArrayList<Profile>();
    // The cursor is closed before the list is returned, so callers hold no store resources.
    try (EntityCursor<Profile> c = new ProfileDA().pIdx.entities()) {
      for (Profile p : c) profiles.add(p);
    }
    return profiles;
  }

  public static void removeTFAProfile(String profileName) {
    // Deleting a name that has no profile returns false, which is ignored here, so nothing is
    // reported.
    new ProfileDA().pIdx.delete(profileName);
  }
}
