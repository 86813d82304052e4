/*
 * Holds a scheduled tool's run scope and its list of frequencies. The caller fills the list
 * returned by getFrequencyList, and updateFrequencyList reschedules the due entries after each
 * run.
 */
package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.Date;

/**
 * An external tool of ext/tfaext.xml run on a schedule by TFAPluginMonitor: where it runs ("ALL"
 * nodes or the "MASTER" only) and its frequencies.
 */
public class TFAExt {
    private final String runScope;
    private final ArrayList<TFAExtFrequencyMap> frequencyList = new ArrayList<TFAExtFrequencyMap>();

    public TFAExt(String runScope) {
        this.runScope = runScope;
    }

    public String getRunScope() { return runScope; }
    public ArrayList<TFAExtFrequencyMap> getFrequencyList() { return frequencyList; }

    /** After a run at now, every frequency that was due becomes due again one interval later. */
    public void updateFrequencyList(Date now) {
        // A timestamp equal to now counts as due. Example: with an interval of 300 s, a due
        // entry's next time becomes now + 300000 ms, while entries still in the future keep their
        // time.
        for (TFAExtFrequencyMap f : frequencyList)
            if (!f.getTimestamp().after(now))
                f.setTimestamp(new Date(now.getTime() + f.getFrequencyInterval() * 1000L));
    }
}
