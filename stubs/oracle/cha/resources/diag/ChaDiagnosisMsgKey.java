// Stand-in for the cluster health advisor's message keys: each problem key names its description,
// cause and action keys, whose texts ChaDiagnosisMsg holds.
package oracle.cha.resources.diag;

public enum ChaDiagnosisMsgKey {
    HIGH_CPU_LOAD_DESC, HIGH_CPU_LOAD_CAUSE, HIGH_CPU_LOAD_ACTION,
    HIGH_CPU_LOAD(HIGH_CPU_LOAD_DESC, HIGH_CPU_LOAD_CAUSE, HIGH_CPU_LOAD_ACTION),
    MEMORY_PRESSURE_DESC, MEMORY_PRESSURE_CAUSE, MEMORY_PRESSURE_ACTION,
    MEMORY_PRESSURE(MEMORY_PRESSURE_DESC, MEMORY_PRESSURE_CAUSE, MEMORY_PRESSURE_ACTION),
    SLOW_STORAGE_IO_DESC, SLOW_STORAGE_IO_CAUSE, SLOW_STORAGE_IO_ACTION,
    SLOW_STORAGE_IO(SLOW_STORAGE_IO_DESC, SLOW_STORAGE_IO_CAUSE, SLOW_STORAGE_IO_ACTION);

    private final ChaDiagnosisMsgKey description, cause, action;

    ChaDiagnosisMsgKey() { this(null, null, null); }

    ChaDiagnosisMsgKey(ChaDiagnosisMsgKey description, ChaDiagnosisMsgKey cause, ChaDiagnosisMsgKey action) {
        this.description = description;
        this.cause = cause;
        this.action = action;
    }

    public ChaDiagnosisMsgKey getDescription() { return description; }

    public ChaDiagnosisMsgKey getCause() { return cause; }

    public ChaDiagnosisMsgKey getAction() { return action; }
}
