// Stand-in for the cluster health advisor's message catalog: the texts of the ChaDiagnosisMsgKey keys.
package oracle.cha.resources.diag;

import java.util.ListResourceBundle;

public class ChaDiagnosisMsg extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            {"HIGH_CPU_LOAD", "High CPU load"},
            {"HIGH_CPU_LOAD_DESC", "The CPU run queue of the node stayed above its normal range."},
            {"HIGH_CPU_LOAD_CAUSE", "More runnable processes than the node's CPUs can serve."},
            {"HIGH_CPU_LOAD_ACTION", "Find the processes using the most CPU and reduce their load."},
            {"MEMORY_PRESSURE", "Memory pressure"},
            {"MEMORY_PRESSURE_DESC", "Free memory of the node stayed below its normal range."},
            {"MEMORY_PRESSURE_CAUSE", "Processes use more memory than the node has; the node is paging."},
            {"MEMORY_PRESSURE_ACTION", "Reduce the memory used or add memory to the node."},
            {"SLOW_STORAGE_IO", "Slow storage I/O"},
            {"SLOW_STORAGE_IO_DESC", "Storage I/O latency stayed above its normal range."},
            {"SLOW_STORAGE_IO_CAUSE", "The storage devices are overloaded or failing."},
            {"SLOW_STORAGE_IO_ACTION", "Check the storage devices and spread the I/O load."},
        };
    }
}
