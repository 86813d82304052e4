/*
 * Fills the caller's map in place: each data_type element becomes a SchemaFields entry keyed by
 * its name, with its field descendants in that entry's field map. A later type or field with the
 * same name replaces the earlier one, and a failure part way keeps whatever was already added.
 */
package oracle.rat.tfa.xml;

import java.util.HashMap;

import org.w3c.dom.Element;

import oracle.rat.tfa.type.SchemaFields;
import oracle.rat.tfa.util.TFACLogger;

/** Reads indexSchema.xml: <data_type name capture_changes><field name type indexed stored faceted/>...</data_type>. */
public class IndexSchemaXMLReader {

    public static void processXML(String path, HashMap<String, SchemaFields> schema) {
        try {
            for (Element d : FileTypePatternXMLReader.elements(path, "data_type")) {
                SchemaFields type = new SchemaFields(d);
                for (Element f : FileTypePatternXMLReader.elements(d, "field"))
                    type.getFields().put(f.getAttribute("name"), new SchemaFields(f));
                schema.put(d.getAttribute("name"), type);
            }
        } catch (Exception e) {
            TFACLogger.indexlogger.error("Cannot read index schema " + path + " : " + e);
        }
    }
}
