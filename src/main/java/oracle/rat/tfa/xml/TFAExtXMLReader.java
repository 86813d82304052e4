/*
 * Fills the caller's tool map in place from the extension catalog, giving each frequency its first
 * due time. A repeated tool name replaces the earlier entry.
 */
package oracle.rat.tfa.xml;

import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Element;

import oracle.rat.tfa.type.TFAExt;
import oracle.rat.tfa.type.TFAExtFrequencyMap;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Reads ext/tfaext.xml: <tool name runscope="ALL|MASTER"><frequency interval="seconds"/>...</tool>.
 * Each frequency is first due one interval after loading.
 */
public class TFAExtXMLReader {

    public static void processXML(String path, HashMap<String, TFAExt> tools) {
        try {
            // One instant serves every tool, so all first due times are measured from the same
            // start.
            long now = System.currentTimeMillis();
            for (Element e : FileTypePatternXMLReader.elements(path, "tool")) {
                // Upper-casing makes the scope case-insensitive: master and MASTER both give
                // MASTER.
                TFAExt ext = new TFAExt(e.getAttribute("runscope").toUpperCase());
                for (Element f : FileTypePatternXMLReader.elements(e, "frequency")) {
                    long interval = Long.parseLong(f.getAttribute("interval"));
                    // The interval is in seconds, so 3600 makes the first run due one hour after
                    // loading. A missing or non-numeric interval ends loading, keeping the tools
                    // already added.
                    ext.getFrequencyList().add(new TFAExtFrequencyMap(interval, new Date(now + interval * 1000L)));
                }
                tools.put(e.getAttribute("name"), ext);
            }
        } catch (Exception e) {
            TFACLogger.logger.error("Cannot read external tools from " + path + " : " + e);
        }
    }
}
