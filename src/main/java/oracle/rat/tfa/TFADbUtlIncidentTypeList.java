package oracle.rat.tfa;

/** One entry of the dbutl incident type catalog: component, error, incident type and severity. */
public class TFADbUtlIncidentTypeList<S, I> {

  private final S incComponent;
  private final S incError;
  private final S incType;
  private final I incSeverity;

  public TFADbUtlIncidentTypeList(S incComponent, S incError, S incType, I incSeverity) {
    this.incComponent = incComponent;
    this.incError = incError;
    this.incType = incType;
    this.incSeverity = incSeverity;
  }

  public S getIncComponent() {
    return incComponent;
  }

  public S getIncError() {
    return incError;
  }

  public S getIncType() {
    return incType;
  }

  public I getIncSeverity() {
    return incSeverity;
  }
}
