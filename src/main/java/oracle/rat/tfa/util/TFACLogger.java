/*
 * Configures Log4j 2 in code for TFA. init() builds and starts a console appender and four
 * size-rolled file appenders, routes ten additivity-off logger configurations to them, and
 * registers all of them in the active LoggerContext. The static Logger fields are fetched by name
 * at class load, and init() must run before they write to these targets, since its closing
 * updateLoggers call rebinds them to the new configurations. init() also fills the key-to-name map
 * that getLoggerMap exposes. updateLogLevel adjusts one logger's level at runtime, while getLevels
 * and isValidLevel give the accepted level names.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.status.StatusLogger;

public class TFACLogger {
    /**
     * Handles are resolved by name; until init registers configurations under these names, they
     * follow whatever configuration the context already has.
     */
    public static final Logger logger = LogManager.getLogger("TFACDefaultLogger");
    public static final Logger console = LogManager.getLogger("TFACConsoleLogger");
    public static final Logger alertlogger = LogManager.getLogger("TFACAlertLogger");
    public static final Logger clientlogger = LogManager.getLogger("TFACClientLogger");
    public static final Logger scanlogger = LogManager.getLogger("TFACScanLogger");
    public static final Logger inventorylogger = LogManager.getLogger("TFACInventoryLogger");
    public static final Logger collectionlogger = LogManager.getLogger("TFACCollectionLogger");
    public static final Logger isalogger = LogManager.getLogger("TFACIsaLogger");
    public static final Logger handlerlogger = LogManager.getLogger("TFACHandlerLogger");
    public static final Logger indexlogger = LogManager.getLogger("TFACIndexLogger");
    /**
     * POSIX mode string applied to the log files on non-Windows systems: owner read/write, group
     * read, no access for others.
     */
    private static final String posixPerms = "rw-r-----";
    /**
     * Empty until init runs; keys are short names and values are the logger names registered
     * below.
     */
    private static HashMap<String, String> LoggerMap = new HashMap<>();
    /**
     * Ordered from most to least severe; isValidLevel matches against these entries
     * case-sensitively.
     */
    private static String[] levels = {"FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE"};

    public static void init() {
        // Map of logger keys to logger names
        LoggerMap.put("MAIN", "TFACDefaultLogger");
        // MAIN and OTHER are aliases for the same default logger.
        LoggerMap.put("OTHER", "TFACDefaultLogger");
        LoggerMap.put("CONSOLE", "TFACConsoleLogger");
        LoggerMap.put("CLIENT", "TFACClientLogger");
        LoggerMap.put("ALERT", "TFACAlertLogger");
        LoggerMap.put("SCAN", "TFACScanLogger");
        LoggerMap.put("INVENTORY", "TFACInventoryLogger");
        LoggerMap.put("COLLECT", "TFACCollectionLogger");
        LoggerMap.put("ISA", "TFACIsaLogger");
        LoggerMap.put("HANDLER", "TFACHandlerLogger");
        LoggerMap.put("INDEX", "TFACIndexLogger");
        // ALL maps to itself rather than to a logger configured here.
        LoggerMap.put("ALL", "ALL");

        // Sets the level of Log4j's own internal status logger, which reports problems met while
        // building these components.
        StatusLogger.getLogger().setLevel(Level.INFO);
        // Get the current configuration
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();

        // Define Pattern
        PatternLayout patternLayout = PatternLayout.newBuilder()
                .withConfiguration(config)
                .withPattern("[%date{yyyy-MM-dd HH:mm:ss.SSS z}] [%-5level] [%pid-%tid] [%class{1}] %msg%n%throwable{25}")
                .build();
        // Define Policies
        SizeBasedTriggeringPolicy alertPolicy = SizeBasedTriggeringPolicy.createPolicy("10 MB");
        // The alert log, configured just above, rolls at 10 MB, while the main, client and ISA
        // traces roll at 5 MB. The shared strategy's max of 10 keeps at most ten rolled copies per
        // file, numbered through %i in the patterns.
        SizeBasedTriggeringPolicy defaultPolicy = SizeBasedTriggeringPolicy.createPolicy("5 MB");
        SizeBasedTriggeringPolicy clientPolicy = SizeBasedTriggeringPolicy.createPolicy("5 MB");
        SizeBasedTriggeringPolicy isaPolicy = SizeBasedTriggeringPolicy.createPolicy("5 MB");
        // Define Strategy
        DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder()
                .withConfig(config)
                .withMax("10")
                .build();

        // Define Files
        String logPath = "";

        // Root and support mode write straight into logDir; any other user gets a private
        // subdirectory, e.g. user tfauser logs to logDir/tfactl/user_tfauser.
        if ((Properties.getUserName().equals("root") || Properties.isSupportMode()))  {
            logPath = Properties.logDir;
        }  else {
            logPath = Properties.logDir+File.separator+"tfactl"+File.separator+"user_"+Properties.getUserName();
        }
        // All four files sit in the chosen directory, and their rolled copies use the same base
        // name with an index, e.g. tfa_main_1.trc.
        String main_trc_file = logPath + File.separator + "tfa_main.trc";
        String client_trc_file = logPath + File.separator + "tfa_client.trc";
        String alert_log_file = logPath + File.separator + "tfa_alert.log";
        String isa_trc_file = logPath + File.separator + "tfa_isa.trc";

        // Console Appender
        Appender appender = ConsoleAppender.newBuilder().setConfiguration(config).withName("TFACConsoleAppender")
                .withLayout(patternLayout).build();
        // Each appender is started before loggers reference it, and adding it to the configuration
        // lets the AppenderRefs below resolve it by name.
        appender.start();
        config.addAppender(appender);

        // Main File Appender
        RollingRandomAccessFileAppender defaultFileAppender;
        // The Windows branch omits file permissions because the mode string applies only to POSIX
        // file systems; the two branches are otherwise identical, and the same split repeats for
        // each file appender.
        if (Properties.isWindows()) {
            defaultFileAppender = RollingRandomAccessFileAppender.newBuilder()
                    .setConfiguration(config)
                    .withName("TFACDefaultFileAppender")
                    .withLayout(patternLayout)
                    // From
                    .withFileName(main_trc_file)
                    // To
                    .withFilePattern(logPath + File.separator + "tfa_main_%i.trc")
                    .withPolicy(defaultPolicy) // Policy
                    .withStrategy(strategy) // Strategy
                    .build();
        } else {
            defaultFileAppender = RollingRandomAccessFileAppender.newBuilder()
                    .setConfiguration(config)
                    .withName("TFACDefaultFileAppender")
                    .withLayout(patternLayout)
                    // From
                    .withFileName(main_trc_file)
                    // To
                    .withFilePattern(logPath + File.separator + "tfa_main_%i.trc")
                    .withPolicy(defaultPolicy) // Policy
                    .withStrategy(strategy) // Strategy
                    .withFilePermissions(posixPerms)
                    .build();
        }
        defaultFileAppender.start();
        config.addAppender(defaultFileAppender);
        // Client File Appender
        RollingRandomAccessFileAppender clientFileAppender;
        if (Properties.isWindows()) {
            clientFileAppender = RollingRandomAccessFileAppender.newBuilder()
                    .setConfiguration(config)
                    .withName("TFACClientFileAppender")
                    .withLayout(patternLayout)
                    // From
                    .withFileName(client_trc_file)
                    // To
                    .withFilePattern(logPath + File.separator + "tfa_client_%i.trc")
                    .withPolicy(clientPolicy) // Policy
                    .withStrategy(strategy) // Strategy
                    .build();
        } else
            clientFileAppender = RollingRandomAccessFileAppender.newBuilder()
                    .setConfiguration(config)
                    .withName("TFACClientFileAppender")
                    .withLayout(patternLayout)
                    // From
                    .withFileName(client_trc_file)
                    // To
                    .withFilePattern(logPath + File.separator + "tfa_client_%i.trc")
                    .withPolicy(clientPolicy) // Policy
                    .withStrategy(strategy) // Strategy
                    .withFilePermissions(posixPerms)
                    .build();

        clientFileAppender.start();
        config.addAppender(clientFileAppender);

        // Alert File Appender
        RollingRandomAccessFileAppender alertFileAppender;
        // The alert log uses the larger 10 MB policy and a .log suffix, unlike the .trc traces.
        if (Properties.isWindows()) {
            alertFileAppender = RollingRandomAccessFileAppender.newBuilder()
                    .setConfiguration(config)
                    .withName("TFACAlertFileAppender")
                    .withLayout(patternLayout)
                    // From
                    .withFileName(alert_log_file)
                    // To
                    .withFilePattern(logPath + File.separator + "tfa_alert_%i.log")
                    .withPolicy(alertPolicy) // Policy
                    .withStrategy(strategy) // Strategy
                    .build();
        } else
            alertFileAppender = RollingRandomAccessFileAppender.newBuilder()
                    .setConfiguration(config)
                    .withName("TFACAlertFileAppender")
                    .withLayout(patternLayout)
                    // From
                    .withFileName(alert_log_file)
                    // To
                    .withFilePattern(logPath + File.separator + "tfa_alert_%i.log")
                    .withPolicy(alertPolicy) // Policy
                    .withStrategy(strategy) // Strategy
                    .withFilePermissions(posixPerms)
                    .build();

        alertFileAppender.start();
        config.addAppender(alertFileAppender);

        // ISA Appender
        RollingRandomAccessFileAppender isaFileAppender;
        // The ISA file also receives the handler and index loggers configured below.
        if (Properties.isWindows()) {
            isaFileAppender = RollingRandomAccessFileAppender.newBuilder()
                    .setConfiguration(config)
                    .withName("TFACIsaFileAppender")
                    .withLayout(patternLayout)
                    // From
                    .withFileName(isa_trc_file)
                    // To
                    .withFilePattern(logPath + File.separator + "tfa_isa_%i.trc")
                    .withPolicy(isaPolicy) // Policy
                    .withStrategy(strategy) // Strategy
                    .build();
        } else
            isaFileAppender = RollingRandomAccessFileAppender.newBuilder()
                    .setConfiguration(config)
                    .withName("TFACIsaFileAppender")
                    .withLayout(patternLayout)
                    // From
                    .withFileName(isa_trc_file)
                    // To
                    .withFilePattern(logPath + File.separator + "tfa_isa_%i.trc")
                    .withPolicy(isaPolicy) // Policy
                    .withStrategy(strategy) // Strategy
                    .withFilePermissions(posixPerms)
                    .build();

        isaFileAppender.start();
        config.addAppender(isaFileAppender);

        // All Appenders
        AppenderRef[] defaultRef = new AppenderRef[1];
        // References carry no level or filter, so they pass every event the owning logger accepts.
        defaultRef[0] = AppenderRef.createAppenderRef("TFACDefaultFileAppender", null, null);
        AppenderRef[] alertRef = new AppenderRef[1];
        alertRef[0] = AppenderRef.createAppenderRef("TFACAlertFileAppender", null, null);
        AppenderRef[] clientRef = new AppenderRef[1];
        clientRef[0] = AppenderRef.createAppenderRef("TFACClientFileAppender", null, null);
        AppenderRef[] isaRef = new AppenderRef[1];
        isaRef[0] = AppenderRef.createAppenderRef("TFACIsaFileAppender", null, null);
        AppenderRef[] consoleRef = new AppenderRef[1];
        consoleRef[0] = AppenderRef.createAppenderRef("TFACConsoleAppender", null, null);

        // All Loggers
        LoggerConfig defaultLogger = LoggerConfig.createLogger(false, Level.INFO, "TFACDefaultLogger", "true",
                defaultRef, null, config, null);
        // createLogger sets additivity to false so events stay out of the root logger's appenders,
        // and includeLocation "true" supplies the caller location that the %class pattern needs.
        // addAppender then attaches the started appender itself to this configuration.
        defaultLogger.addAppender(defaultFileAppender, null, null);
        LoggerConfig alertLogger = LoggerConfig.createLogger(false, Level.INFO, "TFACAlertLogger", "true", alertRef,
                null, config, null);
        alertLogger.addAppender(alertFileAppender, null, null);
        LoggerConfig clientLogger = LoggerConfig.createLogger(false, Level.INFO, "TFACClientLogger", "true", clientRef,
                null, config, null);
        clientLogger.addAppender(clientFileAppender, null, null);
        // The scan, inventory and collection loggers share the main trace file with the default
        // logger.
        LoggerConfig scanLogger = LoggerConfig.createLogger(false, Level.INFO, "TFACScanLogger", "true", defaultRef,
                null, config, null);
        scanLogger.addAppender(defaultFileAppender, null, null);
        LoggerConfig inventoryLogger = LoggerConfig.createLogger(false, Level.INFO, "TFACInventoryLogger", "true",
                defaultRef, null, config, null);
        inventoryLogger.addAppender(defaultFileAppender, null, null);
        LoggerConfig collectionLogger = LoggerConfig.createLogger(false, Level.INFO, "TFACCollectionLogger", "true",
                defaultRef, null, config, null);
        collectionLogger.addAppender(defaultFileAppender, null, null);
        LoggerConfig isaLogger = LoggerConfig.createLogger(false, Level.INFO, "TFACIsaLogger", "true", isaRef, null,
                config, null);
        isaLogger.addAppender(isaFileAppender, null, null);
        // The handler and index loggers write into the ISA trace file.
        LoggerConfig handlerlogger = LoggerConfig.createLogger(false, Level.INFO, "TFACHandlerLogger", "true", isaRef, null,
                config, null);
        handlerlogger.addAppender(isaFileAppender, null, null);
        LoggerConfig indexlogger = LoggerConfig.createLogger(false, Level.INFO, "TFACIndexLogger", "true", isaRef, null,
                config, null);
        indexlogger.addAppender(isaFileAppender, null, null);

        // Only the console logger prints to the console; no file logger references the console
        // appender.
        LoggerConfig consoleLogger = LoggerConfig.createLogger(false, Level.INFO, "TFACConsoleLogger", "true",
                consoleRef, null, config, null);
        consoleLogger.addAppender(appender, null, null);

        // Register all loggers with the configuration
        config.addLogger("TFACDefaultLogger", defaultLogger);
        // Names must match those passed to LogManager.getLogger in the static fields, or those
        // handles keep their old configuration.
        config.addLogger("TFACAlertLogger", alertLogger);
        config.addLogger("TFACClientLogger", clientLogger);
        config.addLogger("TFACScanLogger", scanLogger);
        config.addLogger("TFACInventoryLogger", inventoryLogger);
        config.addLogger("TFACCollectionLogger", collectionLogger);
        config.addLogger("TFACIsaLogger", isaLogger);
        config.addLogger("TFACHandlerLogger", handlerlogger);
        config.addLogger("TFACIndexLogger", indexlogger);
        config.addLogger("TFACConsoleLogger", consoleLogger);

        // Pushes the new configurations to every existing Logger, including the static handles;
        // without this call they keep the configuration they had before.
        ctx.updateLoggers();
    }

    /**
     * logLevel is upper-cased before lookup, so "debug" works; Level.getLevel returns null for an
     * unknown name, so callers can test it with isValidLevel first.
     */
    public static void updateLogLevel(String logger, String logLevel) {
        Level level = Level.getLevel(logLevel.toUpperCase());
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        // Get the configuration
        final Configuration config = ctx.getConfiguration();
        final Logger log = LogManager.getLogger(logger);
        // getLoggerConfig returns the closest registered configuration, so a name without its own
        // entry, such as "ALL", resolves to an ancestor, normally the root, and that ancestor is
        // changed. By contrast, updateLogLevel("TFACScanLogger", "debug") changes only the scan
        // configuration, yet its DEBUG lines land in tfa_main.trc through the shared appender.
        final LoggerConfig loggerConfig = config.getLoggerConfig(log.getName());
        loggerConfig.setLevel(level);
        ctx.updateLoggers();
    }

    /**
     * Returns the live map itself, so any change a caller makes affects every other user of it.
     */
    public static HashMap<String, String> getLoggerMap() {
        return LoggerMap;
    }

    /**
     * Returns the internal array itself rather than a copy.
     */
    public static String[] getLevels() {
        return levels;
    }

    /**
     * Exact, case-sensitive match: "DEBUG" is valid and "debug" is not, although updateLogLevel
     * accepts either. A null level throws NullPointerException when the bound method reference is
     * created.
     */
    public static Boolean isValidLevel(String level) {
        return Arrays.stream(levels).anyMatch(level::equals);
    }
}
