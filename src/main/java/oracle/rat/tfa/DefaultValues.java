/*
 * Holds the defaults in one flat array that is turned into a map once, when the class loads. Every
 * reader shares that single map, and nothing in this class changes it after loading. Values are
 * kept as strings, exactly as they would appear in the properties file.
 */
package oracle.rat.tfa;

import java.util.HashMap;
import java.util.Map;

/**
 * Defaults for the keys of internal/config.properties, used by Properties.getTFAProperty when a key
 * is missing or unsafe. Sizes are in MB, intervals in minutes, waits in seconds.
 */
public class DefaultValues {
    /**
     * Filled in the static block, so it is complete before any caller can read it.
     */
    public static final Map<String, String> configPropertiesDefaults = new HashMap<String, String>();

    static {
        // Entries alternate key and value, so "maxLogSize", "50" gives maxLogSize=50, that is 50
        // MB. The array must stay even in length; an odd length makes the loop below throw at
        // class load. A repeated key keeps the later value. Values such as "30d", "30m" and "12h"
        // carry their unit in the string itself rather than the units stated above.
        String[] kv = {
            "maxLogSize", "50", "maxLogCount", "10",
            "fileCountInventorySwitch", "5000", "inventoryThreadPoolSize", "1", "inventoryThreadPoolSizeOffline", "4",
            "rtscan", "true", "odscan", "true", "diskUsageMon", "false", "diskUsageMonInterval", "60",
            "manageLogsAutoPurge", "false", "manageLogsAutoPurgeInterval", "60", "manageLogsAutoPurgePolicyAge", "30d",
            "trimfiles", "true", "trimsize", "200",
            "firediagcollect", "true", "firediagcollectRT", "true", "firediagcollectOD", "false",
            "minTimeForAutoDiagCollection", "300",
            "inventorytraceLevel", "1", "collectiontraceLevel", "1", "scantraceLevel", "1", "othertraceLevel", "1",
            "isatraceLevel", "1", "handlertraceLevel", "1", "traceLevel", "1", "granulartracing", "false", "debugmask", "0x0",
            "collectAllDirsByFile", "true", "internalSearchString", "false",
            "maxCoreFileSize", "50", "maxCoreCollectionSize", "500", "maxFileCollectionSize", "2048",
            "autoPurge", "true", "purgeFrequency", "4", "minFileAgeToPurge", "12", "maxFileAgeToPurge", "1440",
            "minPossibleSpaceForPurge", "1024", "minSpaceForRTScan", "500",
            "language", "en", "encoding", "UTF-8", "country", "US",
            "debugips", "false", "tfaIpsPoolSize", "5",
            "tfaDbUtlPurgeMode", "simple", "tfaDbUtlPurgeAge", "3600", "tfaDbUtlPurgeThreadDelay", "60",
            "disk.threshold", "90", "disk.samples", "1",
            "mem.util", "80", "mem.util.samples", "4", "mem.free", "20480", "mem.free.samples", "2",
            "mem.swaptotal", "24", "mem.swaptotal.samples", "2", "mem.swapfree", "5120", "mem.swapfree.samples", "2",
            "mem.swaputl", "2", "mem.swaputl.samples", "2",
            "cpu.usr", "98", "cpu.usr.samples", "2", "cpu.sys", "50", "cpu.sys.samples", "30",
            "cpu.io", "20", "cpu.io.samples", "30", "cpu.idle", "20", "cpu.idle.samples", "2", "cpu.util", "80", "cpu.util.samples", "2",
            "cdb.backupstatus", "1", "cdb.backup.samples", "1", "cdb.backupmissing", "1", "cdb.backupmissing.samples", "120",
            "arc.backupstatus", "1", "arc.backup.samples", "1", "arc.backupmissing", "1", "arc.backupmissing.samples", "20",
            "telemetry", "false", "chaautocollect", "true", "chanotification", "true",
            "logstash.host", "", "logstash.port", "", "tfaweb.type", "", "tfaweb.url", "",
            "oss.type", "", "oss.url", "", "oss.user", "", "oss.secure.upload", "true", "oss.proxy", "", "wallet.location", "",
            "rediscoveryInterval", "30m", "inventoryPurgeThreadInterval", "12h",
            "redact", "none", "indexInventory", "false", "analyze", "false", "collectTrm", "false",
            "skipScanThreshold", "100"
        };
        // Stepping by 2 reads index i as a key and i + 1 as its value.
        for (int i = 0; i < kv.length; i += 2)
            configPropertiesDefaults.put(kv[i], kv[i + 1]);
    }
}
