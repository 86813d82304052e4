// Stand-in for the cluster stack's event API: one event, its type and its name=value data.
package oracle.clsce;

import java.util.Map;

public class Event {
    private final String type;
    private final Map<String, String> data;

    public Event(String type, Map<String, String> data) {
        this.type = type;
        this.data = data;
    }

    public String getType() { return type; }

    public Map getDataMap() { return data; }
}
