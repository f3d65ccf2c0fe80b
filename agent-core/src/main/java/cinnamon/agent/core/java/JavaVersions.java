/*
 * Holds shared Java release constants, each parsed with Version.ofJava, for version comparisons
 * elsewhere; the private constructor keeps the class from being instantiated.
 */
package cinnamon.agent.core.java;

import cinnamon.agent.core.util.Version;

public final class JavaVersions {
    public static final Version JAVA_8 = Version.ofJava("1.8");
    public static final Version JAVA_8U40 = Version.ofJava("1.8.0_40");
    public static final Version JAVA_9 = Version.ofJava("9");
    public static final Version JAVA_11 = Version.ofJava("11");
    public static final Version JAVA_12 = Version.ofJava("12");

    private JavaVersions() { }
}
