/*
 * Static entry points that index or delete record maps in the IMCache singleton. Each call hands
 * its data, with a fresh CaseInsensitiveWhitespaceAnalyzer, to TFADbUtlHelper. The class is
 * abstract and holds only static methods.
 */
package oracle.rat.tfa;

import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.TFACLogger;

public abstract class LuceneCache
{
    public static void addRecords(List<HashMap<String,String>> metaMapList, List<String> existingFields, boolean isUpdateOp)
    {
        IMCache imCache = IMCache.getInstance();
        // A null list is ignored, and nothing thrown by the helper is caught here.
        if(metaMapList!= null)
        {
            CaseInsensitiveWhitespaceAnalyzer analyzer = new  CaseInsensitiveWhitespaceAnalyzer();
            TFADbUtlHelper.indexUniqueData(metaMapList, existingFields, isUpdateOp, imCache, analyzer);
        }
    }

    public static void deleteRecord(HashMap<String, String> record)
    {
        IMCache imCache = IMCache.getInstance();

        // Null or empty records are skipped. Helper failures are logged and swallowed, so the
        // caller gets no sign that the delete failed.
        if(record != null && record.size() > 0)
        {
            try
            {
                CaseInsensitiveWhitespaceAnalyzer analyzer = new  CaseInsensitiveWhitespaceAnalyzer();
                TFADbUtlHelper.deleteDocument(record, imCache, analyzer);
            }
            catch(Exception e)
            {
                TFACLogger.handlerlogger.error("Exception in LuceneCache during the execution of deleteRecord(), message: " + e.getMessage());
            }
        }
    }

    public static boolean indexUniqueFields(HashMap<String, String> hashMap, List<String> list, boolean isUpdate)
    {
        IMCache imCache = IMCache.getInstance();
        boolean result = false;

        // A null map returns false without touching the index; otherwise the helper's result is
        // returned as is.
        if(hashMap != null)
        {
            CaseInsensitiveWhitespaceAnalyzer analyzer = new  CaseInsensitiveWhitespaceAnalyzer();
            result = TFADbUtlHelper.indexUniqueFields(hashMap, list, isUpdate, imCache, analyzer);
        }
        return result;
    }
}
