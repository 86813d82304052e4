/*
 * Parses catalog files into lists of DOM elements and wraps them as domain types. The other
 * readers call elements and texts instead of building parsers of their own. testFileType parses
 * the date catalog before the file types, so every date pattern a type names can be checked
 * against it. It reports only the first failure.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.Properties;

/**
 * Reads file_type_patterns.xml, and holds the small DOM helpers the other catalog readers share.
 */
public class FileTypePatternXMLReader {

    /** The elements named tag in the XML file at path (DOCTYPE refused). */
    public static List<Element> elements(String path, String tag) throws Exception {
        // The factory is not namespace aware by default, so prefixed tags such as
        // gpnp:GPnP-Profile are matched by their literal qualified name.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return list(f.newDocumentBuilder().parse(new File(path)).getElementsByTagName(tag));
    }

    /** The elements named tag below e. */
    public static List<Element> elements(Element e, String tag) {
        // Matches descendants at any depth, not only direct children, in document order.
        return list(e.getElementsByTagName(tag));
    }

    private static List<Element> list(NodeList nl) {
        // Copies the live NodeList into a plain list; getElementsByTagName returns only elements,
        // so the cast holds.
        List<Element> out = new ArrayList<Element>();
        for (int i = 0; i < nl.getLength(); i++)
            out.add((Element) nl.item(i));
        return out;
    }

    /** The trimmed text of each child element of e named tag. */
    public static List<String> texts(Element e, String tag) {
        List<String> out = new ArrayList<String>();
        // Because elements searches all descendants, nested elements with the same tag are
        // included as well.
        for (Element c : elements(e, tag))
            out.add(c.getTextContent().trim());
        return out;
    }

    public static List<FileType> readFileTypes(String path) throws Exception {
        List<FileType> out = new ArrayList<FileType>();
        for (Element e : elements(path, "file_type"))
            out.add(new FileType(e));
        return out;
    }

    /**
     * Checks the shipped file types: each needs a name, a pattern that compiles with the groups its
     * database and instance attributes name, and date patterns that date_patterns.xml defines.
     * Returns "" when all are valid, else the name of the first bad file type.
     */
    public static String testFileType() {
        Map<String, DateFormatType> dates;
        List<Element> types;
        try {
            dates = DateFormatType.readAll(Properties.datePatternsXml);
            types = elements(Properties.fileTypesXml, "file_type");
        } catch (Exception ex) {
            // An unreadable catalog is reported as the file path with the parser's message instead
            // of a type name.
            return Properties.fileTypesXml + " (" + ex.getMessage() + ")";
        }
        for (Element e : types) {
            try {
                FileType t = new FileType(e);
                // Every date pattern a type lists must be a key of the date catalog; checking
                // stops at the first type that fails.
                if (t.getName().isEmpty() || !dates.keySet().containsAll(t.getDatePatterns()))
                    return t.getName();
            } catch (Exception ex) {
                // A type whose constructor throws is reported by its name attribute.
                return e.getAttribute("name");
            }
        }
        return "";
    }
}
