/*
 * Reads one component element's attributes once into immutable fields, which the collection logic
 * then consults through the getters.
 */
package oracle.rat.tfa.type;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * One component of components.xml that a collection may name (-<name>): whether it collects files
 * and/or runs collection actions, the components it also collects, and the node types it applies to
 * when pulled in by another ("all", or a text the lower-cased node type contains).
 */
public class Component {
    private final String componentName, config;
    private final boolean collection, action;
    private final List<String> alsocollects;

    public Component(Element e) {
        componentName = e.getAttribute("name");
        // parseBoolean is true only for "true" in any letter case, so a missing attribute, which
        // reads as "", gives false.
        collection = Boolean.parseBoolean(e.getAttribute("collection"));
        action = Boolean.parseBoolean(e.getAttribute("action"));
        // config falls back to "all" only when the attribute is absent; an attribute present but
        // empty stays "".
        config = e.hasAttribute("config") ? e.getAttribute("config") : "all";
        String a = e.getAttribute("alsocollects").trim();
        // Splits on commas with optional spaces: "crs , asm" gives [crs, asm], and a blank
        // attribute gives an empty list. Both results are fixed-size lists.
        alsocollects = a.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(a.split("\\s*,\\s*"));
    }

    public String getComponentName() { return componentName; }
    public boolean isCollection() { return collection; }
    public boolean isAction() { return action; }
    public List<String> getAlsocollects() { return alsocollects; }
    public String getConfig() { return config; }
}
