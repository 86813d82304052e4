/*
 * Runs an external command, optionally as another user, and returns its standard output with a
 * newline after each line, or "" if anything fails. The short overloads fill in
 * Properties.daemonOwner and wrap a single string in an array, then call the four-argument form.
 * That form starts the process and uses one cached thread pool for three tasks: a stdout reader, a
 * stderr reader started by it, and a watchdog that destroys the process after the timeout. The
 * caller blocks on the watchdog first and then on the stdout reader.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ExecUtil 
{
  public static String execCommand(String[] commands, long sec, TimeUnit unit) {
    return execCommand(Properties.daemonOwner, commands, sec, unit);
  }

  public static String execCommand(String command, long sec, TimeUnit unit) {
    return execCommand(Properties.daemonOwner, new String[] {command}, sec, unit);
  }

  public static String execCommand(String owner, String command, long sec, TimeUnit unit) {
    return execCommand(owner, new String[] {command}, sec, unit);
  }

  /**
   * Only stdout is returned, and stderr is only logged. Any exception, including one raised inside
   * a task, is logged and leaves the result as "".
   */
  public static String execCommand(String owner, final String[] command, final long sec, final TimeUnit unit) {
    ExecutorService executor = Executors.newCachedThreadPool();
    String retValGlobal = "";
    // multipleCmds is true for a one-element array. That single string goes through a shell, su -c
    // or /bin/sh -c, so pipes and exports work (on Windows to Runtime.exec(String)).
    final boolean multipleCmds = command.length == 1 ? true : false;
    try {
      Process process;
      // The su route is taken only when the daemon runs as root and a different owner is
      // requested. Otherwise the command runs as the current process user, and owner has no
      // effect.
      if(Properties.daemonOwner.equals("root") && !owner.equals("root")) {
        TFACLogger.logger.debug("Running Command: su " + owner + " -c " + Arrays.toString(command));
        if (multipleCmds) {
          process = new ProcessBuilder(new String[] { "su", owner, "-c", command[0]}).start();
        }
        else {
          // su -c takes one string, so the array is joined with every element quoted, keeping
          // spaces and quotes in arguments from being split or interpreted.
          process = new ProcessBuilder(new String[] { "su", owner, "-c", shellQuote(command)}).start();
        }
      } else {
        TFACLogger.logger.debug("Running Command: " + Arrays.toString(command));
        Runtime rt = Runtime.getRuntime(); 
        if (multipleCmds) {
          process = Properties.isWindows() ? rt.exec(command[0]) : rt.exec(new String[] {"/bin/sh", "-c", command[0]});
        } else {
          // Two or more elements run directly without a shell, so pipes or redirections among them
          // reach the program as plain arguments.
          process = rt.exec(command);
        }       
      }
      final Process process_fin = process;
      Callable<String> callable = new Callable<String>() {
        @Override
        public String call() throws Exception {
            String stdout_str = "";
            String stderr_str = "";
            try {
              BufferedReader bufrIn = null, bufrErr = null;
              bufrIn = new BufferedReader(new InputStreamReader(process_fin.getInputStream()));
              bufrErr = new BufferedReader(new InputStreamReader(process_fin.getErrorStream()));
              String line;
              final BufferedReader bufrErrFin = bufrErr;
              //Read Error concurrently with output
              Future<String> errFuture = executor.submit(() -> {
                String errAll = "";
                String err;
                try {
                  while ((err = bufrErrFin.readLine()) != null)
                  {
                    errAll += err + "\n";
                  }
                } catch (IOException ioe) {
                  // A timeout's destroy() closes the stream; stdout is still returned.
                }
                return errAll;
              });
              //Read Output
              while ((line = bufrIn.readLine()) != null)
              {
                TFACLogger.logger.debug("ExecUtil, line : " + line);
                stdout_str += line + "\n";
              }
              stderr_str = errFuture.get();
              
              TFACLogger.logger.debug("ExecUtil, stdout content : " + stdout_str);
              TFACLogger.logger.debug("ExecUtil, stderr content : " + stderr_str);
            } catch (IOException ioe) {
              TFACLogger.logger.error("ExecUtil, Caught Exception in IOException when executing the Command " + Arrays.toString(command));
              TFACLogger.logger.error("ExecUtil, Message: " + ioe.getMessage());
            }

            return stdout_str;
        }
      };
      Future<String> future = executor.submit(callable);
      
      // Separate task to close the process on timeout
      final Process process_fin1 = process;
      // On timeout, the watchdog destroys the process and waits 3 seconds, then forcibly destroys
      // it and waits 3 more. With 30 SECONDS the caller can block about 36 seconds here.
      executor.submit(() -> {
          try {
            TFACLogger.logger.debug("ExecUtil Waiting for process to exit ...");
            if(process_fin1.waitFor(sec, unit)) {
              TFACLogger.logger.debug("ExecUtil Process exited with: " + process_fin1.exitValue());
            } else {
              TFACLogger.logger.debug("ExecUtil Process has not exited ... destroying");
              process_fin1.destroy();
              if(process_fin1.waitFor(3L, TimeUnit.SECONDS)) {
                TFACLogger.logger.debug("ExecUtil Destruction exit code: " + process_fin1.exitValue());
              } else {
                TFACLogger.logger.debug("ExecUtil Attempting forcible destruction ...");
                process_fin1.destroyForcibly();
                if(process_fin1.waitFor(3L, TimeUnit.SECONDS)) {
                  TFACLogger.logger.debug("ExecUtil Process forcibly destroyed ... exit code: " + process_fin1.exitValue());
                }
              }
            }
          } catch (InterruptedException e) {
          }
      }).get(); //using get() waits for process to complete or be destroyed
      // Fetched only after the watchdog ends, so the output is either complete or cut short by
      // destruction. Lines read before a timeout are still returned.
      retValGlobal = future.get();
      executor.shutdown();
    } catch (IOException ioe) {
      TFACLogger.logger.error("Caught Exception in IOException when executing Command " + Arrays.toString(command));
      TFACLogger.logger.error("Message: " + ioe.getMessage());
      ioe.printStackTrace();
    } catch (Exception e) {
      TFACLogger.logger.error("Caught Exception in" + Thread.currentThread().getName() + " when executing Command " + Arrays.toString(command));
    }
    TFACLogger.logger.debug("ExecUtil retval : " + retValGlobal);
    return retValGlobal;
  }

  /**
   * Wraps each argument in single quotes, writes an embedded quote as '\'' and joins the results
   * with spaces. For example, {"echo", "it's"} becomes 'echo' 'it'\''s'.
   */
  private static String shellQuote(String[] args) {
    StringBuilder sb = new StringBuilder();
    for (String a : args) {
      if (sb.length() > 0) sb.append(' ');
      sb.append('\'').append(a.replace("'", "'\\''")).append('\'');
    }
    return sb.toString();
  }
}
