/*
 * Parses the inventory XML with the JDK DOM parser and turns each "file" element that has a
 * "filename" child into a FileEntity through FileEntity.fromXml. Any failure is logged and yields
 * whatever entities were built before it.
 */
package oracle.rat.tfa;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.util.TFACLogger;

/** Reads back the file records of an inventory XML (inventory.xml or a cell's inventory_<cell>.xml). */
public class CreateFileEntitiesFromXml {

  private final String xmlFile;

  public CreateFileEntitiesFromXml(String xmlFile) {
    this.xmlFile = xmlFile;
  }

  public List<FileEntity> getFileEntities() {
    List<FileEntity> files = new ArrayList<FileEntity>();
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      // A document that declares a DOCTYPE fails to parse, and the result is an empty list.
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // getElementsByTagName finds "file" elements at any depth, in document order.
      NodeList nodes = f.newDocumentBuilder().parse(new File(xmlFile)).getElementsByTagName("file");
      for (int i = 0; i < nodes.getLength(); i++) {
        Element e = (Element) nodes.item(i);
        // A "file" element without a "filename" child is skipped rather than failing the read.
        if (e.getElementsByTagName("filename").getLength() > 0) files.add(FileEntity.fromXml(e));
      }
    } catch (Exception e) {
      // A failure inside fromXml midway returns the entities read before it.
      TFACLogger.logger.error("CreateFileEntitiesFromXml : cannot read " + xmlFile + " : " + e.getMessage());
    }
    return files;
  }
}
