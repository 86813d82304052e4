package oracle.rat.tfa;

/** One time category of the dbutl schedule list: its frequency, the frequency units and the period in seconds. */
public class TFADbUtlTimeList<F, U, S> {

  private final F frequency;
  private final U freqUnits;
  private final S seconds;

  public TFADbUtlTimeList(F frequency, U freqUnits, S seconds) {
    this.frequency = frequency;
    this.freqUnits = freqUnits;
    this.seconds = seconds;
  }

  public F getFrequency() {
    return frequency;
  }

  public U getFreqUnits() {
    return freqUnits;
  }

  public S getSeconds() {
    return seconds;
  }
}
