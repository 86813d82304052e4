// Stand-in for the cluster stack's event API: a failure to reach the event source.
package oracle.clsce;

public class ClusterEventsException extends Exception {
    public ClusterEventsException(String message) { super(message); }
}
