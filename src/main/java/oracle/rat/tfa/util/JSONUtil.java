/*
 * Converts between JSON text and flat string maps, and reads files of JSON lines. getJSONFields
 * streams tokens with javax.json and keeps key/string-or-number pairs, and
 * populateFieldsFromJSONFields uses it to fill an existing map. getJSONStringFromFields builds a
 * flat JSON object by concatenation. jsonFileToList uses isJSONValid on a file's first non-empty
 * line to pick its mode.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonWriter;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParsingException;

public class JSONUtil {
    
  /**
   * The file is created or overwritten. An IOException prints its stack trace and gives false.
   */
  public static boolean writeJson(JsonObject jsonObject, String outputFile) {
    try {
      //create json file
      FileWriter file = new FileWriter(outputFile);
      JsonWriter writer = Json.createWriter(file);
      writer.writeObject(jsonObject);
      writer.close();
      file.close();
    } catch (IOException ioe) {
        ioe.printStackTrace();
        return false;
    }
    return true;
  }

  /**
   * data_type is written first: it is removed, written and put back, so the caller's map changes
   * briefly. For {data_type=x, a=1}, size is 2 and data_type's counter is 1, so it gets a comma.
   * size and counter then drop to 1 and 0, and a gets counter 1 == 1, so no comma.
   */
  public static String getJSONStringFromFields(HashMap<String, String> fields) {
    String retVal = "{";
    int size = fields.size();
    int counter = 0;
    String addComma = "";
    String dataType = null;
    if (fields.containsKey("data_type")) {
      counter++;
      addComma = counter == size ? "" : ",";
      dataType = fields.get("data_type");
      retVal += "\"data_type\":\"" + dataType + "\"" + addComma;
      fields.remove("data_type");
      size--;
      counter--;
     }
     for (String key : fields.keySet()) {
      counter++;
      addComma = counter == size ? "" : ",";
      retVal += "\"" + key + "\":\"" + fields.get(key) + "\"" + addComma;
    }
    if (dataType != null) {
      fields.put("data_type", dataType);
    }
    retVal += "}";
    return retVal;
  }

  /**
   * Only keys already present in fields are updated, and fields itself is changed and returned.
   */
  public static HashMap<String, String> populateFieldsFromJSONFields(String source, HashMap<String, String> fields) {
    HashMap<String, String> retHash = new HashMap<String, String>();
    retHash = getJSONFields(source);
    for (String key : retHash.keySet()) {
      if (fields.containsKey(key)) {
        fields.put(key, retHash.get(key));
      }
    }
    return fields;
  }

  /**
   * Nested keys are flattened without prefixes, so a later key of the same name overwrites. A key
   * pairs only with the string or number that directly follows it, and numbers keep their text. In
   * {"a":["x","y"]} only a=x is kept, and keys valued true, false, null or an object are dropped.
   * A parse error returns the pairs found so far.
   */
  public static HashMap<String, String> getJSONFields(String source) {
    HashMap<String, String> retHash = new HashMap<String, String>();
    JsonParser parser = Json.createParser(new StringReader(source));
    //Read JSON tokens
    try {
      String key = null;
      String value = null;
      while (parser.hasNext()) {
        JsonParser.Event event = parser.next();
        switch(event) {
          case START_ARRAY:
          case END_ARRAY:
          case START_OBJECT:
          case END_OBJECT:
          case VALUE_FALSE:
          case VALUE_NULL:
          case VALUE_TRUE:
            TFACLogger.logger.debug("JSONUtil value " + event.toString());
            break;
          case KEY_NAME:
            key = parser.getString();
            value = null;
            TFACLogger.logger.debug("JSONUtil keyname " + event.toString() + " " + parser.getString());
            break;
          case VALUE_STRING:
          case VALUE_NUMBER:
            value = parser.getString();
            TFACLogger.logger.debug("JSONUtil value string/number" + event.toString() + " " + parser.getString());
            break;
        }
        if (key != null && value != null) {
          retHash.put(key, value);
          TFACLogger.logger.debug("JSONUtil adding to retHash " + key + " " + value);
          key = null;
          value = null;
        }
      }
    } catch (Exception e) {
      TFACLogger.logger.debug("JSONUtil exception : " + e.getMessage());
    }
    return retHash;
  }

  /**
   * Only a JsonParsingException gives false; other exceptions reach the caller.
   */
  public static boolean isJSONValid(String json) {
    try {
      JsonParser parser = Json.createParser(new StringReader(json));
      parser.next();
      while(parser.hasNext()) {
        parser.next();
      }
    } catch (JsonParsingException e) {
        return false;
    }
    return true;
  }

  /**
   * The first non-empty line fixes the mode. In JSON mode every later non-empty line is added
   * unchecked. In plain-text mode all non-empty lines are joined with no separator into one entry.
   * An unreadable file gives an empty list.
   */
  public static List<String> jsonFileToList(String file) {
    List<String> jsonFile = new ArrayList<String>();
    int fileContentType = 0; // 0: undeceided 1: json 2: plain text
    try {
      BufferedReader bufr = new BufferedReader(new FileReader(file)); 
      String line = "";
      String plainTextLine = "";
      while ((line = bufr.readLine()) != null) {
        // do not read empty line
        if (line.length() == 0) {
          continue;
        }
        // If no content type decided, decide the content type
        if (fileContentType == 0) {
          if(JSONUtil.isJSONValid(line)) {
            fileContentType = 1;
          } else {
            fileContentType = 2;
          }
          TFACLogger.logger.debug("File Content type - " + fileContentType);
        }

        if (fileContentType == 1) {
          jsonFile.add(line);
        } else if (fileContentType == 2) {
          plainTextLine += line;
        }
      }
      if(!plainTextLine.equals("")){
        jsonFile.add(plainTextLine);
      }
      bufr.close();
    } catch (IOException ioe) {
      TFACLogger.logger.debug("JSONUtil, IOException in jsonFileToList while parsing jsonFile " 
          + file + ".");
    } catch (Exception e) {
      TFACLogger.logger.debug("JSONUtil, exception in jsonFileToList while parsing jsonFile " 
          + file + ". Exception: " + e.getMessage());
    }
    return jsonFile;
  }

}
