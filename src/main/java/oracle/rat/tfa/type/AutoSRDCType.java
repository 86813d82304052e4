/*
 * Immutable holder for one automatic SRDC definition. The parameter list is stored as passed, not
 * copied, so changes by whoever built it show through getParameters.
 */
package oracle.rat.tfa.type;

import java.util.List;

/**
 * The SRDC run an event triggers: the SRDC name given to diagcollect -srdc, its definition file under
 * resources, and the parameters to pass ("database", "event_time").
 */
public class AutoSRDCType {
    private final String name, fileName;
    private final List<String> parameters;

    public AutoSRDCType(String name, String fileName, List<String> parameters) {
        this.name = name;
        this.fileName = fileName;
        this.parameters = parameters;
    }

    public String getName() { return name; }
    public String getFileName() { return fileName; }
    public List<String> getParameters() { return parameters; }
}
