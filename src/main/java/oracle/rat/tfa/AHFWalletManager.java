/*
 * Command-line tool that reads or writes one named property in a wallet directory: "get" prints
 * the stored value with no newline, and "set" stores a value taken from the environment variable
 * of the same name or typed at the console. help prints usage and ends the process, so every
 * bad-argument path stops there.
 */
package oracle.rat.tfa;

import java.io.File;

import oracle.rat.tfa.util.TFAWallet;

public class AHFWalletManager {

  public static void main(String[] args) {

    int n = 0;
    String s = null;
    String command = null;
    String walletPath = null;
    boolean readEnv = false;

    if (args.length == 0) {
      AHFWalletManager.help();
    }

    // With no arguments help has already exited, so args[0] is present here; the key stays null
    // when only the command is given.
    command = args[n];

    if (command.equals("get") || command.equals("set")) {
      if (args.length > 1) {
        s = args[1];
      }
    } else {
      AHFWalletManager.help();
    }

    // Options are scanned from the third argument on; a -wallet path is kept only if it exists on
    // disk, so a missing directory leads to the usage message.
    for (int i = 2; i < args.length; i++) {
      if (args[i].equals("-readenv")) {
        readEnv = true;
      } else if (args[i].equals("-wallet")) {
        if (args.length > i + 1) {
          if (args[i + 1] != null) {
            if (new File(args[i + 1]).exists()) {
              walletPath = args[i + 1];
            }
          }
        }
      }
    }

    if (null == walletPath) {
      System.out.println("Wallet location not found");
      AHFWalletManager.help();
    }

    try {
      TFAWallet tfaWallet = new TFAWallet(walletPath);
      if (command.equals("get")) {
        String value = tfaWallet.getProperty(s);
        System.out.print(value);

      } else if (command.equals("set")) {
        // set stores nothing unless the wallet already exists at the path.
        if (tfaWallet.isWalletExists()) {
          String value = null;
          if (readEnv) {
            // With -readenv the key also names the environment variable to read.
            value = System.getenv(s);
          } else {
            value = getPassword("Enter " + s + " value: ");
          }
          tfaWallet.addProperty(s, value);
          System.out.println("Successfully added/updated property " + s);
        } else {
          System.out.println("Failed to add/update property to Wallet");
        }
      }
    } catch (Exception e) {
      System.out.println("Failed to get/set property");
      e.printStackTrace();
    }
  }

  public static void help() {
    System.out.println("\nUsage: java -cp RATFA.jar;oraclepki.jar "
            + "oracle.rat.tfa.AHFWalletManager <get|set> <key> [-wallet <wallet_location>] [-readenv] \n"
            + "get      - Get property value from wallet \n"
            + "set      - Store property value in wallet \n"
            + "key      - Property Name which you want to get/set from/to wallet \n"
            + "wallet   - Wallet directory path where wallet files present \n"
            + "readenv  - Read password from environment.It is valid with set command. \n");
    System.exit(0);
  }

  private static String getPassword(String prompt) {
    String password = "";
    System.out.print(prompt);
    // A background thread keeps printing backspace-space pairs while the user types, to hide the
    // input; a missing console throws, which ends the process with status 1.
    ConsoleEraser consoleEraser = new ConsoleEraser();
    try {
      consoleEraser.start();
      password = System.console().readLine();
    } catch (Exception ioe) {
      System.out.println("Error trying to read your password!");
      System.exit(1);
    }
    consoleEraser.halt();
    System.out.print("\b");
    return password;
  }

  private static class ConsoleEraser extends Thread {

    private volatile boolean running = true;

    @Override
    public void run() {
      // Loops without pausing until halt clears the volatile flag.
      while (running) {
        System.out.print("\b ");
      }
    }

    public synchronized void halt() {
      running = false;
    }
  }
}
