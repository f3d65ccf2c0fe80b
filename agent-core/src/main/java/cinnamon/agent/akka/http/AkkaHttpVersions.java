/*
 * Akka HTTP version thresholds. selectFor compares against 10.2.0 to choose between the 100x and
 * 102x implementation jars.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Version;

public final class AkkaHttpVersions {

    private AkkaHttpVersions() {}

    public static final Version AKKA_HTTP_10011_VERSION = new Version("10.0.11");
    public static final Version AKKA_HTTP_10100_VERSION = new Version("10.1.0");
    public static final Version AKKA_HTTP_1020_VERSION = new Version("10.2.0");

}
