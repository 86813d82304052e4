// Stand-in for the cluster management library: the outcome and output lines of a command.
package oracle.ops.mgmt.command;

public class CommandResult {
    private final boolean ok;
    private final String[] lines;

    public CommandResult(boolean ok, String[] lines) {
        this.ok = ok;
        this.lines = lines;
    }

    public boolean getBooleanResult() { return ok; }

    public String[] getResultString() { return lines; }
}
