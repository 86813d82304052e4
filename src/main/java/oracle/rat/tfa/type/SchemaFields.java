/*
 * Holds one schema entry parsed from a DOM element. The attribute values are fixed at
 * construction. The fields map starts empty and can only be filled through the map that getFields
 * returns, so a data type entry keys its child field entries by name.
 */
package oracle.rat.tfa.type;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * An entry of indexSchema.xml. For a <data_type> it holds the fields by name and whether changed
 * values are recorded (captureChanges); for a <field> it holds the Lucene field kind ("TextField",
 * "LongPoint", else a plain string field) and whether it is indexed, stored and faceted (indexed and
 * stored unless set to false).
 */
public class SchemaFields {
    private final String fieldType;
    private final boolean indexed, stored, faceted, captureChanges;
    private final HashMap<String, SchemaFields> fields = new HashMap<String, SchemaFields>();

    public SchemaFields(Element e) {
        fieldType = e.getAttribute("type");
        // Only the literal "false", in any case, turns indexing or storing off. A missing
        // attribute reads as an empty string, so it keeps the default of true.
        indexed = !"false".equalsIgnoreCase(e.getAttribute("indexed"));
        stored = !"false".equalsIgnoreCase(e.getAttribute("stored"));
        // Boolean.parseBoolean is true only for "true" in any case, so faceting and change capture
        // are off when the attribute is missing.
        faceted = Boolean.parseBoolean(e.getAttribute("faceted"));
        captureChanges = Boolean.parseBoolean(e.getAttribute("capture_changes"));
    }

    public String getFieldType() { return fieldType; }
    public boolean getIsIndexed() { return indexed; }
    public boolean getIsStored() { return stored; }
    public boolean getIsFaceted() { return faceted; }
    public boolean getCaptureChanges() { return captureChanges; }
    public HashMap<String, SchemaFields> getFields() { return fields; }
}
