// Stand-in for the cluster stack's event API: the callback that receives subscribed events.
package oracle.clsce;

public interface EventHandler {
    void handleEvent(Event event, int flags);
}
