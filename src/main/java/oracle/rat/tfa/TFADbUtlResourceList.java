package oracle.rat.tfa;

/**
 * The schedule of one dbutl profile member (type, category and command of its profile, run and purge
 * periods in seconds); only the run period is read.
 */
public class TFADbUtlResourceList<S, I> {

  private final I seconds;

  public TFADbUtlResourceList(S type, S categoryId, S commandId, I seconds, I purgeSeconds) {
    this.seconds = seconds;
  }

  public I getSeconds() {
    return seconds;
  }
}
