package oracle.rat.tfa;

import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Properties;

/** Answers "getAPIResult <api> [<argument>]" requests: version, buildid, repository, config <name>. */
public class TFAAPIManager {

  private static final TFAAPIManager instance = new TFAAPIManager();

  public static TFAAPIManager getInstance() {
    return instance;
  }

  public String dispatchAPI(String request) {
    String[] parts = (request == null ? "" : request.trim()).split("\\s+", 2);
    switch (parts[0].toLowerCase()) {
      case "version": return Properties.tfaVersion;
      case "buildid": return Properties.getTFABuildID();
      case "repository": return RepositoryManager.getInstance().getDirectory();
      case "config": return parts.length > 1 ? ConfigManager.get(parts[1].trim()) : "Missing config parameter name";
      default: return "Unknown API : " + parts[0];
    }
  }
}
