package cinnamon.agent.core.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Class that captures a version number. Comparison only with other Versions.
 */
public class Version implements Comparable<Version>{
    /**
     * Compared by reference in ScalaVersionFilter; keep it a single shared instance.
     */
    public static final Version ZERO = new Version("");

    private final int[] numbers;
    private final String rest;

    public Version(String version) {
        this(version, "[.+-]");
    }

    /**
     * Reads up to three numbers; missing ones stay 0. A non-numeric part becomes MAX_VALUE, is not
     * consumed and goes to rest: "1.0-RC1" gives 1, 0, MAX_VALUE, rest "RC1".
     */
    public Version(String version, String delimiterRegex) {
        numbers = new int[] { 0, 0, 0 };
        String[] parts = version.split(delimiterRegex);

        int i = 0;
        int j = 0;

        while (j < 3) {
            if (i >= parts.length) break;

            try {
                numbers[j] = Integer.parseInt(parts[i]);
                i += 1;
            } catch (NumberFormatException e) {
                // Set it to integer max to be higher than any other version number.
                numbers[j] = Integer.MAX_VALUE;
            }

            j += 1;
        }

        // Leftover parts are joined with "-" whatever their original delimiter, so "1.0.0+build.5"
        // keeps rest "build-5".
        this.rest = i >= parts.length
                ? ""
                : String.join("-", Arrays.asList(Arrays.copyOfRange(parts, i, parts.length)));
    }

    /** Parses a Java version. Handles both 1.8.x and 9+ like versions. */
    public static Version ofJava(String javaVersion) {
        // "1.8.0_292" becomes 8, 0, 292; "17" becomes 17, 0, 0.
        String processedJavaVersion = javaVersion.startsWith("1.") ? javaVersion.substring(2) : javaVersion;
        return new Version(processedJavaVersion, "[._+-]");
    }
    
    /**
     * Uses the same fields as compareTo, so equal Versions hash alike.
     */
    @Override
    public int hashCode() {
        int result = 0;
        
        for (int i = 0; i < 3; i++){
            result = (result + numbers[i]) * -1640532531;
        }
        if (!this.rest.isEmpty())
            result = (result + this.rest.hashCode()) * -1640532531;
        
        result = Integer.reverseBytes(result);
        
        return result * -1640532531;
    }
    
    @Override
    public boolean equals(Object obj){
        return obj != null && obj instanceof Version && compareTo((Version)obj) == 0;
    }

    @Override
    public int compareTo(Version that) {
        for (int i = 0; i < 3; i += 1) {
            int diff = this.numbers[i] - that.numbers[i];
            if (diff != 0) return diff;
        }

        // With equal numbers, an empty rest sorts before any rest, and rests compare as plain
        // strings.
        return this.rest.compareTo(that.rest);
    }

    @Override
    public String toString() {
        // MAX_VALUE placeholders are dropped, so "1.0-RC1" prints back as "1.0-RC1".
        return String.join(".", Arrays.stream(numbers).filter(n -> n < Integer.MAX_VALUE).mapToObj(Integer::toString).collect(Collectors.toList()))
                + (this.rest.isEmpty() ? this.rest : "-" + this.rest);
    }

    public boolean isAtLeast(Version that) {
        if (that.rest.isEmpty()) {
        	return isAtLeast(that.numbers[0], that.numbers[1], that.numbers[2]);
        } else {
            throw new IllegalArgumentException("Can't compare against non-final version: " + that);
        }
    }

    public boolean isAtLeast(int major, int minor, int patch) {
        boolean isPatchRelease = rest.matches("^[0-9]+-[a-z0-9]+(\\+[0-9]+-[0-9]+)?$");
        // This version counts as at least major.minor.patch when
        // (1) its major is higher,
        // (2) its major is equal and its minor is higher,
        // (3) its major and minor are equal and its patch is at least the given one, or
        // (4) its major and minor are equal, its patch is one lower and its rest looks like
        //     a build after that release (for example "3-gabc123"), so it counts as the next patch.
        return (numbers[0] > major)
                || (numbers[0] == major) && (numbers[1] > minor)
                || (numbers[0] == major) && (numbers[1] == minor) && (numbers[2] >= patch)
                || (numbers[0] == major) && (numbers[1] == minor) && (numbers[2] == (patch-1)) && isPatchRelease;
    }
}
