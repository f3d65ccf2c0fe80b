/*
 * Holds shared Scala series constants; Class compares against SCALA_2_12 to pick its naming
 * scheme, and the private constructor prevents instances.
 */
package cinnamon.agent.core.scala;

import cinnamon.agent.core.util.Version;

public final class ScalaVersions {
    public static final Version SCALA_2_11 = new Version("2.11");
    public static final Version SCALA_2_12 = new Version("2.12");
    public static final Version SCALA_2_13 = new Version("2.13");
    public static final Version SCALA_2_14 = new Version("2.14");

    private ScalaVersions() { }
}
