// Stand-in for the cluster stack's event API: a subscription to cluster events.
package oracle.clsce;

public interface ClusterEvents {
    void subscribe(String subscription, EventHandler handler, int flags) throws ClusterEventsException;
    void waitEvent(int ms);
    boolean isConnected();
    void unsubscribe();
}
