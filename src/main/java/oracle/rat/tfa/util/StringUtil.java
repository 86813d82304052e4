/*
 * Three static helpers that keep no state between calls. Host masking reads the global masking
 * flag and the MaskStrings singleton on every call. The component parser turns request XML into
 * ComponentEntity objects and logs failures instead of throwing them. The date reader tries a
 * fixed list of patterns in order and returns the first one that consumes the whole text.
 */
package oracle.rat.tfa.util;

import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.type.MaskString;

/** String helpers: host name masking, the component XML of requests, and request dates. */
public class StringUtil {
    /**
     * Within each family the forms differ only by trailing fields, and getDateFromString requires
     * the whole text to be consumed, so at most one form of a family fits a given text.
     * Locale.ENGLISH makes MMM read English month abbreviations whatever the default locale is.
     */
    private static final String[] DATE_FORMATS = {
        "M.d.y.H.m.s", "M.d.y.H.m", "M.d.y",
        "y-M-d H:m:s", "y-M-d H:m", "y-M-d",
        "MMM/d/y H:m:s", "MMM/d/y H:m", "MMM/d/y",
        "M/d/y H:m:s", "M/d/y H:m", "M/d/y" };

    /** The host name as shown in output and file names: with the mask strings applied when masking is on. */
    public static String getReplacementFor(String host) {
        // Null passes through unchanged, and with masking off the real name is returned.
        if (host == null || !Global.maskingOn)
            return host;
        // The mask list is fetched on every call, so a change to the singleton's list applies to
        // the next host looked up.
        List<MaskString> masks = MaskStrings.getInstance().getMaskStrings();
        if (masks == null)
            return host;
        String name = host;
        // Masks apply in list order to the already masked result, so a later mask can match text
        // that an earlier replacement produced.
        for (MaskString mask : masks) {
            if (name.contains(mask.getOriginal()))
                name = name.replaceAll(mask.getOriginal(), mask.getReplacement());
        }
        return name;
    }

    /**
     * Parses "<components><component><name>C</name><sub-components><subcomponent name="database">db</subcomponent>
     * …</sub-components></component>…</components>". Returns an empty list when the text does not parse.
     */
    public static List<ComponentEntity> parseXmlString(String xml) {
        List<ComponentEntity> list = new ArrayList<>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // With this feature a document carrying a DOCTYPE makes parse throw; the catch below
            // logs it and the list built so far, empty at that point, is returned.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // getElementsByTagName matches the exact tag anywhere in the tree, so the components
            // and subcomponent elements are not picked up here.
            NodeList comps = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getElementsByTagName("component");
            for (int i = 0; i < comps.getLength(); i++) {
                Element comp = (Element) comps.item(i);
                NodeList names = comp.getElementsByTagName("name");
                // A component without a name element is dropped without any log entry.
                if (names.getLength() == 0)
                    continue;
                // Subcomponents keep insertion order; a repeated name attribute overwrites the
                // earlier value but keeps its first position, and a missing attribute gives an
                // empty key.
                Map<String, String> subs = new LinkedHashMap<>();
                NodeList subList = comp.getElementsByTagName("subcomponent");
                for (int j = 0; j < subList.getLength(); j++) {
                    Element sub = (Element) subList.item(j);
                    subs.put(sub.getAttribute("name").trim(), sub.getTextContent().trim());
                }
                // The first name element in document order below the component gives its trimmed
                // name.
                list.add(new ComponentEntity(names.item(0).getTextContent().trim(), subs));
            }
        } catch (Exception e) {
            TFACLogger.logger.error("StringUtil : cannot parse component list " + xml + " : " + e.getMessage());
        }
        return list;
    }

    /** Reads M.d.y[.H.m[.s]], y-M-d [H:m[:s]], Mon/d/y [H:m[:s]] or M/d/y [H:m[:s]]; null when none fits. */
    public static Date getDateFromString(String text) {
        // Runs of spaces, tabs or newlines become one space, so a time separated by several blanks
        // still matches the single space in the patterns.
        String s = text.trim().replaceAll("\\s+", " ");
        for (String f : DATE_FORMATS) {
            // Non-lenient mode rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.ENGLISH);
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = sdf.parse(s, pos);
            // parse stops at the first character it cannot read without failing, so the position
            // check rejects prefix matches: for text in y-M-d H:m form, the y-M-d pattern alone
            // would stop at the space with the index short of the length.
            if (d != null && pos.getIndex() == s.length())
                return d;
        }
        // The failure is logged with the original, untrimmed text.
        TFACLogger.logger.error("StringUtil : unrecognised date " + text);
        return null;
    }
}
