/*
 * Turns one file record into a JSON object and sends it to Kafka through one lazily built producer
 * that all callers share. send() first asks producer() for the producer. producer() reads the
 * brokers and topic from the receiver properties on first use and caches both in static fields, so
 * topic is only set once a producer exists. Records are sent asynchronously, and a failed delivery
 * is only logged by the send callback.
 */
package oracle.rat.tfa.receiver;

import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Sends file records as JSON to Kafka. The brokers are the rconfig.properties setting
 * r.kafka.bootstrap.servers (nothing is sent without it), the topic r.kafka.topic (default "tfa");
 * the record key is "<node>:<file>".
 */
public class SendToKafka {
  private static KafkaProducer<String, String> producer;
  private static String topic;

  /**
   * Synchronized so that concurrent first sends build a single producer. While the brokers setting
   * is missing or blank, nothing is cached and null is returned, so the properties are read again
   * on every call until the setting appears.
   */
  private static synchronized KafkaProducer<String, String> producer() {
    if (producer == null) {
      String brokers = ConfigManager.getFromRConfigPropertiesFile("r.kafka.bootstrap.servers");
      if (brokers == null || brokers.trim().isEmpty()) {
        return null;
      }
      String t = ConfigManager.getFromRConfigPropertiesFile("r.kafka.topic");
      topic = t == null || t.trim().isEmpty() ? "tfa" : t.trim();
      Map<String, Object> conf = new HashMap<String, Object>();
      conf.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, brokers.trim());
      producer = new KafkaProducer<String, String>(conf, new StringSerializer(), new StringSerializer());
    }
    return producer;
  }

  public static void send(String node, String file, String msg, long startOffset, long endOffset, long startLine, long endLine,
      String tags, String fileType, String firstTime, String lastTime, String lastModified, String fileSize) {
    KafkaProducer<String, String> p = producer();
    if (p == null) {
      TFACLogger.logger.debug("SendToKafka: r.kafka.bootstrap.servers is not set, record of " + file + " not sent");
      return;
    }
    JsonObjectBuilder b = Json.createObjectBuilder().add("start_offset", startOffset).add("end_offset", endOffset)
        .add("start_line", startLine).add("end_line", endLine);
    // Null string values are left out of the JSON instead of being written as JSON null; the two
    // offsets and two line numbers are always present.
    String[][] fields = {{"node", node}, {"file", file}, {"msg", msg}, {"tags", tags}, {"file_type", fileType},
        {"first_time", firstTime}, {"last_time", lastTime}, {"last_modified", lastModified}, {"file_size", fileSize}};
    for (String[] f : fields) {
      if (f[1] != null) {
        b.add(f[0], f[1]);
      }
    }
    // The key for node "n1" and file "/var/log/a.log" is "n1:/var/log/a.log", so all records of
    // one file on one node share a key.
    p.send(new ProducerRecord<String, String>(topic, node + ":" + file, b.build().toString()), (md, e) -> {
      if (e != null) {
        TFACLogger.logger.error("SendToKafka: failed to send record of " + file + ": " + e.getMessage());
      }
    });
  }
}
