// Stand-in for the cluster stack's native event client. The event source is a text file named by the
// system property clsce.events (or the environment variable CLSCE_EVENTS); each line appended to it is one
// event: TYPE|KEY=value|KEY=value... Events are delivered to the subscribed handler from waitEvent().
// Deleting the file is a lost connection.
package oracle.clsce.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import oracle.clsce.ClusterEvents;
import oracle.clsce.ClusterEventsException;
import oracle.clsce.Event;
import oracle.clsce.EventHandler;

public class ClusterEventsNative implements ClusterEvents {
    private File source;
    private long offset;
    private EventHandler handler;
    private int flags;

    public ClusterEventsNative(int mode) throws ClusterEventsException {
        String name = System.getProperty("clsce.events", System.getenv("CLSCE_EVENTS"));
        if (name == null || !new File(name).isFile()) {
            throw new ClusterEventsException("No cluster event source at " + name);
        }
        source = new File(name);
        offset = source.length();
    }

    public void subscribe(String subscription, EventHandler handler, int flags) {
        this.handler = handler;
        this.flags = flags;
    }

    public void waitEvent(int ms) {
        if (!isConnected() || handler == null || source.length() <= offset) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(source, "r")) {
            raf.seek(offset);
            byte[] buf = new byte[(int) (raf.length() - offset)];
            raf.readFully(buf);
            String text = new String(buf, StandardCharsets.UTF_8);
            int end = text.lastIndexOf('\n');
            if (end < 0) {
                return;
            }
            offset += text.substring(0, end + 1).getBytes(StandardCharsets.UTF_8).length;
            for (String line : text.substring(0, end).split("\n")) {
                String[] parts = line.trim().split("\\|");
                if (parts[0].isEmpty()) {
                    continue;
                }
                Map<String, String> data = new HashMap<String, String>();
                for (int i = 1; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    if (eq > 0) {
                        data.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
                    }
                }
                handler.handleEvent(new Event(parts[0], data), flags);
            }
        } catch (IOException e) {
            source = null;
        }
    }

    public boolean isConnected() {
        return source != null && source.isFile();
    }

    public void unsubscribe() {
        handler = null;
    }
}
