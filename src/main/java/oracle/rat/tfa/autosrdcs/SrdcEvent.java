/*
 * Wraps one EventMapEntity and keeps one metadata map per occurrence, starting with the wrapped
 * event itself. equals and hashCode use only the event name, so sets and maps merge occurrences of
 * the same event.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.rat.tfa.entity.EventMapEntity;

/**
 * An event that fires an auto-SRDC, equal to another by event name so that one database's bucket
 * holds each event once; later occurrences only add their metadata.
 */
public class SrdcEvent {
  private final EventMapEntity event;
  private final List<Map<String, Object>> metadata = new ArrayList<Map<String, Object>>();

  public SrdcEvent(EventMapEntity event) {
    this.event = event;
    addMetadata(event);
  }

  public EventMapEntity getEvent() {
    return event;
  }

  public List<Map<String, Object>> getMetadata() {
    return metadata;
  }

  public void addMetadata(EventMapEntity e) {
    Map<String, Object> m = new HashMap<String, Object>();
    m.put("str", e.getStr());
    m.put("timestamp", e.getTimestamp());
    m.put("searchString", e.getSearchString());
    m.put("fileName", e.getFileName());
    // Fixed to "auto", the value Action.getRunningAutoCollections looks for in metadata.
    m.put("collectionType", "auto");
    metadata.add(m);
  }

  @Override
  public boolean equals(Object o) {
    // Two events whose names are both null also count as equal.
    return o instanceof SrdcEvent && Objects.equals(event.getEventName(), ((SrdcEvent) o).event.getEventName());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(event.getEventName());
  }
}
