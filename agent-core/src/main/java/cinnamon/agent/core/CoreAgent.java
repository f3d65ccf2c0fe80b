/*
 * Entry point shared by the runtime agent path (premain) and an offline path (main) that
 * transforms a class directory. Both parse options, may swap the static logging provider, and then
 * let each delegate adder extend an AgentBuilder. premain installs the builder on the JVM, while
 * main runs it on a directory. Static state also collects detected module versions for reporting
 * and holds the last error message.
 */
package cinnamon.agent.core;

import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AgentDelegate;
import cinnamon.agent.core.util.ClassDirectoryTransformer;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.DefaultStandardOutLoggingProvider;
import cinnamon.shaded.logging.LogLevel;
import cinnamon.shaded.logging.Logger;
import cinnamon.shaded.logging.LoggingProvider;

import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoreAgent {
    /**
     * This field is declared before LOG so that LOG's static initializer sees a non-null provider.
     * premain and main may replace it when a log level is given.
     */
    private static LoggingProvider LOGGING_PROVIDER = new DefaultStandardOutLoggingProvider(LogLevel.INFO);

    /**
     * getLog and getLog(topic) read the provider at call time. Loggers obtained before a log-level
     * change keep the old provider, while getLog("X") afterwards yields a logger named "Cinnamon:
     * X".
     */
    public static Logger getLog() {
        return LOGGING_PROVIDER.get("Cinnamon");
    }

    public static Logger getLog(String topic) {
        return LOGGING_PROVIDER.get("Cinnamon: " + topic);
    }

    /**
     * Reassigned together with LOGGING_PROVIDER so later messages use the new level.
     */
    private static Logger LOG = getLog();

    /**
     * This flag is set to true only by premain's safe= argument, and the code here never clears
     * it.
     */
    public static boolean SAFE = false;

    /**
     * When set, premain installs transformers even on an unlisted Java version.
     */
    public static boolean FORCE = false;

    /**
     * Each argument is matched by prefix and its value is the remainder. For example, "safe=On"
     * yields "on" after lowercasing.
     */
    private static final String ARG_LOGLEVEL = "loglevel=";
    private static final String ARG_SAFE = "safe=";
    private static final String ARG_FORCE = "force=";
    /**
     * These values are compared against java.vm.specification.version by exact equality. "1.8" and
     * "11" match, but "17" or "1.7" do not.
     */
    private static final String[] COMPATIBLE_JAVA_VERSIONS = {"1.8", "11"};

    /**
     * The map is concurrent so that versions can be added from any thread. A repeated module name
     * overwrites the earlier version, and a null module or version throws.
     */
    private static final Map<String, String> moduleVersions = new ConcurrentHashMap<>();

    public static void addModuleVersion(String module, String version) {
        moduleVersions.put(module, version);
    }

    public static void addModuleVersionAndLog(String message, String module, Version version) {
        addModuleVersionAndLog(message, module, version.toString());
    }

    public static void addModuleVersionAndLog(String message, String module, String version) {
        LOG.info("Agent found " + message + " version: " + version);
        addModuleVersion(module, version);
    }

    /**
     * The returned view cannot be modified by callers but reflects later additions.
     */
    public static Map<String, String> getModuleVersions() {
        return Collections.unmodifiableMap(moduleVersions);
    }

    /**
     * The comparison is an exact string match. A null javaVersion returns false, because
     * equals(null) is false.
     */
    public static boolean isCompatibleJavaVersion(String javaVersion) {
        for (String version : COMPATIBLE_JAVA_VERSIONS) {
            if (version.equals(javaVersion)) return true;
        }
        return false;
    }

    /**
     * This is set only by premain and stays null on the main path.
     */
    public static Instrumentation instrumentation = null;

    public static void premain(String arguments, Instrumentation instrumentation, AgentDelegate agentDelegate) {
        CoreAgent.instrumentation = instrumentation;

        if (arguments != null) {
            // arguments is comma separated, or null
            // arguments = "key1=value1,key2=value2"
            // keys:
            //  loglevel - the log level
            //  safe - true/yes/on enables it
            //  force - true/yes/on enables it
            for (String keyValue : arguments.split(",")) {
                // Keys are case-sensitive and unknown keys are skipped. If loglevel appears twice,
                // the later one wins, because the provider and LOG are rebuilt each time.
                if (keyValue.startsWith(ARG_LOGLEVEL)) {
                    String logLevel = keyValue.substring(ARG_LOGLEVEL.length());
                    LOGGING_PROVIDER = new DefaultStandardOutLoggingProvider(LogLevel.fromString(logLevel));
                    LOG = LOGGING_PROVIDER.get("Cinnamon");
                } else if (keyValue.startsWith(ARG_SAFE)) {
                    String safe = keyValue.substring(ARG_SAFE.length()).toLowerCase();
                    // Any other value, such as "false" or "maybe", leaves SAFE unchanged rather
                    // than clearing it.
                    if ("true".equals(safe) || "yes".equals(safe) || "on".equals(safe)) {
                        SAFE = true;
                    }
                } else if (keyValue.startsWith(ARG_FORCE)) {
                    String force = keyValue.substring(ARG_FORCE.length()).toLowerCase();
                    if ("true".equals(force) || "yes".equals(force) || "on".equals(force)) {
                        FORCE = true;
                    }
                }
            }
        }

        // On Java 8 this property reads "1.8" and on Java 11 it reads "11", matching the list
        // above.
        String currentJavaVersion = System.getProperty("java.vm.specification.version");
        boolean compatibleJavaVersion = isCompatibleJavaVersion(currentJavaVersion);
        // An unlisted version is only warned about. Whether instrumentation proceeds depends on
        // FORCE below.
        if  (!compatibleJavaVersion) {
            LOG.warn(() ->
                "!! Java version " + currentJavaVersion +
                    " is not officially supported by Telemetry. Telemetry expects one of the following versions: " +
                    String.join(", ", COMPATIBLE_JAVA_VERSIONS));
            if (FORCE) {
                LOG.warn(() -> "!! The agent has been configured to FORCE attempted instrumentation.");
            }
        }

        // Add the delegate's transformer filters
        if (compatibleJavaVersion || FORCE) {
            // Without a compatible version or FORCE, nothing is installed and premain returns
            // having only logged warnings.
            LOG.info(() -> agentDelegate.infoGreetingMessage());
            if (arguments != null) LOG.info( () -> "Cinnamon Agent arguments: " + arguments);

            AgentBuilder agentBuilder = new AgentBuilder.Default();
            // Each adder returns the builder to use next, so the result must be reassigned. The
            // adders apply in the order the delegate lists them.
            for (TransformerFilterAdder adder : agentDelegate.getTransformerFilterAdders()) {
                agentBuilder = adder.addTransformerFilter(agentBuilder);
            }

            agentBuilder.installOn(instrumentation);
        }
    }

    private static final String OPT_CLASS_DIRECTORY = "-d";
    private static final String OPT_CLASSPATH = "-cp";
    private static final String OPT_LOGLEVEL = "-loglevel";
    private static final String OPT_FATAL_ERRORS = "-fatal-errors";
    private static final String OPT_VERSION = "-version";

    /**
     * @param args The command line options
     * @param agentDelegate Supplies the greeting message and the transformer filter adders
     */
    public static void main(String[] args, AgentDelegate agentDelegate) {
        // Options are parsed in pairs, except that -version and -fatal-errors take no value. For
        // example, ["-d","out","-version"] gives {-d: "out", -version: "true"}. A value option at
        // the end maps to null, which reads as absent, and a repeated option keeps its last value.
        Map<String, String> argMap = new HashMap<>();

        for (int i = 0; i < args.length;) {
            String optionName = args[i];
            String option;
            if (OPT_VERSION.equals(optionName) || OPT_FATAL_ERRORS.equals(optionName)) {
                // Support switch options
                option = "true";
                i++;
            } else {
                option = (i + 1 < args.length) ? args[i+1] : null;
                i += 2;
            }
            argMap.put(optionName, option);
        }

        String classDirectory = argMap.get(OPT_CLASS_DIRECTORY);
        String classpath = argMap.get(OPT_CLASSPATH);
        String logLevel = argMap.get(OPT_LOGLEVEL);
        // This is a pure presence check. Any value counts, because the switch is stored as "true".
        boolean fatalErrors = argMap.get(OPT_FATAL_ERRORS) != null;

        if (logLevel != null) {
            LOGGING_PROVIDER = new DefaultStandardOutLoggingProvider(LogLevel.fromString(logLevel));
            // This logger is named after the class, unlike the "Cinnamon" logger that premain
            // creates.
            LOG = LOGGING_PROVIDER.get(CoreAgent.class.getSimpleName());
        }

        LOG.info(() -> agentDelegate.infoGreetingMessage());

        // -version only prints the greeting and then stops, before any directory checks.
        if (argMap.get(OPT_VERSION) != null) return;

        if (classDirectory == null) {
            LOG.error("Class directory option (" + OPT_CLASS_DIRECTORY + ") is required when transforming directories");
            return;
        }

        Path dir = Paths.get(classDirectory);
        URL[] addedClasspath = ClassDirectoryTransformer.classpathToUrls(classpath);
        // The one-argument URLClassLoader constructor uses the system class loader as its parent,
        // so dependency classes resolve against the given classpath plus the JVM's own.
        URLClassLoader classLoader = new URLClassLoader(addedClasspath);

        LOG.debug( () -> "Transform class directory: " + dir);
        LOG.debug( () -> "With dependency classpath: " + Arrays.toString(addedClasspath));
        LOG.debug( () -> "Fatal errors: " + fatalErrors);

        // Add the delegate's transformer filters
        AgentBuilder agentBuilder = new AgentBuilder.Default(fatalErrors);
        // The builder here carries the fatalErrors flag. The delegate's adders are chained the
        // same way as in premain.
        for (TransformerFilterAdder adder : agentDelegate.getTransformerFilterAdders()) {
            agentBuilder = adder.addTransformerFilter(agentBuilder);
        }

        agentBuilder.runOn(dir, classLoader);
    }

    /**
     * Each set overwrites the previous message, so only the latest is kept.
     */
    private static String lastErrorMessage = "";

    public static void setLastErrorMessage(String msg) {
        lastErrorMessage = msg;
    }

    public static String getLastErrorMessage() {
        return lastErrorMessage;
    }
}
