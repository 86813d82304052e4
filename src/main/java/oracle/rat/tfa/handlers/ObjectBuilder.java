/*
 * Overloads over javax.json's JsonObjectBuilder that write JSON null instead of failing. The
 * builder's add methods reject a null String or builder with NullPointerException, and NaN or
 * infinite doubles with NumberFormatException. Primitive int, long and boolean values cannot be
 * missing, so they are passed straight through.
 */
package oracle.rat.tfa.handlers;

import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

/** Null-safe adds for the telemetry JSON: a missing value (null, NaN or infinite) becomes JSON null. */
public class ObjectBuilder {

  public static void add(JsonObjectBuilder b, String name, String value) {
    if (value == null) b.addNull(name); else b.add(name, value);
  }

  public static void add(JsonObjectBuilder b, String name, boolean value) {
    b.add(name, value);
  }

  public static void add(JsonObjectBuilder b, String name, int value) {
    b.add(name, value);
  }

  public static void add(JsonObjectBuilder b, String name, long value) {
    b.add(name, value);
  }

  public static void add(JsonObjectBuilder b, String name, double value) {
    // JSON numbers cannot represent NaN or infinity, so those values become null.
    if (Double.isNaN(value) || Double.isInfinite(value)) b.addNull(name); else b.add(name, value);
  }

  public static void add(JsonObjectBuilder b, String name, JsonArrayBuilder value) {
    if (value == null) b.addNull(name); else b.add(name, value);
  }

  public static void add(JsonObjectBuilder b, String name, JsonObjectBuilder value) {
    if (value == null) b.addNull(name); else b.add(name, value);
  }
}
