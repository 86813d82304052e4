package oracle.rat.tfa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DiagCollection implements Runnable
{
  private ZipOutputStream out = null;
  
  private int additionalZipCounter = 0;
  List<Long> zipSizes = new ArrayList<>();
  private String additionalZipShortName = null;
  
  private String target = null;
  private String replacedHostName = null;
  private String tagForZip = null;
  private int maxZipSize = 4;
  private int convertToGB = (1000 * 1000 * 1000); /* Converting to GB */

  long totalSizeOfFilesBeforeZip = 0;
  long zipFileSize = 0;
  
  String srdcNames = null;
  

  private void addZipSize()
  {
    ZipFile zipfinal = null;
    try
    {
      TFACLogger.collectionlogger.debug("addZipSize target: " + target);
      // Index equals additionalZipCounter, which splitZip increments only after this call, so each
      // part's size lands at its part number.
      zipSizes.add(additionalZipCounter, new Long((new File(target).length())));
      zipfinal = new ZipFile(target);
      for (Enumeration e = zipfinal.entries(); e.hasMoreElements();)
      {
        ZipEntry ze = (ZipEntry) e.nextElement();
        // Totals are summed across every part and are never reset in this class.
        zipFileSize += ze.getCompressedSize();
        totalSizeOfFilesBeforeZip += ze.getSize();
      }
      TFACLogger.collectionlogger.debug("zipFileSize: " + zipFileSize + " totalSizeOfFilesBeforeZip: " + totalSizeOfFilesBeforeZip);
    }
    catch (Exception ex)
    {
      TFACLogger.collectionlogger.info("Exception in calculating zip size " + "for " + target);
    }
    finally
    {
      try
      {
        if (null != zipfinal)
          zipfinal.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    
  }
  
  private void splitZip()
  {
    try
    {
      // Integer division by 10^9 truncates. For example, 4.9e9 bytes gives 4, which is not above
      // maxZipSize of 4, so a split happens only once the file reaches 5e9 bytes.
      long finalSize = new File(target).length() / convertToGB;
      if (finalSize > maxZipSize)
      {
        // The stream must be closed before addZipSize opens the file with ZipFile, because the
        // central directory is only written on close.
        out.close();
        addZipSize();

        additionalZipCounter++;
        // With additionalZipShortName "x" and counter 1, the next part is named "x_1.zip".
        String additZip = additionalZipShortName + "_" + additionalZipCounter + ".zip";
        target = getTargetName(replacedHostName, additZip, tagForZip);
        out = new ZipOutputStream(new FileOutputStream(target));
      }

    }
    catch (Exception ex)
    {
      TFACLogger.collectionlogger.info("Exception in splitting zip " + target);
    }
  }
  
  private void writeToZip(String source, String dynOptVal)
  {
    FileInputStream fi = null;
    try
    {
      /* Read the file and write to ZIP. Read and write simultaneously to avoid 
       * memory overhead, if one file is too big.
       */
      
      String targetFile = null;
      // With masking on, the masked copy is streamed, but the entry name and timestamp still come
      // from the original source.
      if(Global.maskingOn)
      {
        targetFile = maskStringsInFile(source, dynOptVal);
        fi = new FileInputStream(targetFile);
      }
      else
      {
        fi = new FileInputStream(source);
      }
      String fName = getFileName(source, replacedHostName);
      ZipEntry zipEntryPrev = new ZipEntry(fName);
      zipEntryPrev.setTime(new File(source).lastModified());
      // A failure here, such as a duplicate entry name, is only logged and that file is left out.
      out.putNextEntry(zipEntryPrev);
      if (fi != null)
        IOUtils.copy(fi, out);
      out.closeEntry();

    }
    catch (Exception ex)
    {
      TFACLogger.collectionlogger.info("Failed to collect file " + source);
    }
    finally
    {
      try
      {
        if (fi != null)
          fi.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  private void addResultFileToZip(File zipFile, File analysisResult2, File analysisResult)
  {
    Map<String, String> env = new HashMap<>();
    env.put("create", "true");
    // The "jar:file:" URI opens the zip as a file system, and "create" lets it build the archive
    // if it does not exist.
    URI uri = URI.create("jar:file:" + zipFile.toPath()
        .toString());

    try (FileSystem fs = FileSystems.newFileSystem(uri, env))
    {
      Path analsysis1 = Paths.get(analysisResult2.toPath()
          .toString());
      Path result1 = fs.getPath("/" + analysisResult2.getName());
      Path analysis2 = Paths.get(analysisResult.toPath()
          .toString());
      Path result2 = fs.getPath("/" + analysisResult.getName());

      // copy a file into the zip file
      Files.copy(analsysis1, result1, StandardCopyOption.REPLACE_EXISTING);
      // Entries go to the archive root and replace any entry with the same name.
      Files.copy(analysis2, result2, StandardCopyOption.REPLACE_EXISTING);

    }
    catch (Exception e)
    {
      TFACLogger.collectionlogger.error("Failed to add analyzer results to collection");
      e.printStackTrace();
    }
  }
  
  private void readDocumentFile(Document doc)
  {
    try
    {
      NodeList nList = doc.getElementsByTagName("collection");
      for (int temp = 0; temp < nList.getLength(); temp++)
      {
      Node nNode = nList.item(temp);
      if (nNode.getNodeType() == Node.ELEMENT_NODE)
      {
        Element eElement = (Element) nNode;
        // Only the id of the last collection element is kept.
        srdcNames = eElement.getAttribute("id");
      }
      }
    }
    catch(Exception e)
    {
      TFACLogger.collectionlogger.debug("Exception while parsing Doc file ");
      e.printStackTrace();
    }
  }

  
}
