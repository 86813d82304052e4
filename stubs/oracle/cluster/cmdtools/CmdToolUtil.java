// Stand-in for the cluster command tools: runs <binDir>/<exe> with the given arguments and returns its
// output lines; success is exit code 0. A run for another node runs the same program locally.
package oracle.cluster.cmdtools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import oracle.ops.mgmt.command.CommandResult;

public class CmdToolUtil {
    private final String exe;

    public CmdToolUtil(String exeName, String binDir, String[] deps) {
        exe = binDir + File.separator + exeName;
    }

    public static void assertDir(String dir, boolean mustExist) throws CmdToolUtilException {
        if (mustExist && !new File(dir).isDirectory()) {
            throw new CmdToolUtilException("PRCT-1001", new Object[] {dir});
        }
    }

    public CommandResult executeLocally(String[] args, String[] env) {
        List<String> cmd = new ArrayList<String>();
        cmd.add(exe);
        for (String a : args) {
            if (a != null && a.length() > 0) {
                cmd.add(a);
            }
        }
        List<String> lines = new ArrayList<String>();
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String l; (l = br.readLine()) != null; ) {
                    lines.add(l);
                }
            }
            return new CommandResult(p.waitFor() == 0, lines.toArray(new String[0]));
        } catch (Exception e) {
            lines.add(e.getMessage());
            return new CommandResult(false, lines.toArray(new String[0]));
        }
    }

    public CommandResult execute(String node, String[] args, String[] env, boolean unused) {
        return executeLocally(args, env);
    }
}
