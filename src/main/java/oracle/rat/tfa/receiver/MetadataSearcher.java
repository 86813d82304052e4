/*
 * The search of SearchJsonReceiver, pointed at the metadata index folder it is given.
 */
package oracle.rat.tfa.receiver;

/** Searches the receiver's metadata index (rpatterns and received-file records). */
public class MetadataSearcher extends SearchJsonReceiver {
  public MetadataSearcher(String path) {
    super(path);
  }
}
