/*
 * Checks how Version splits a string into numbers and a trailing rest, including Java's 1.x and
 * single-number forms, how versions compare and what isAtLeast accepts, and that VersionReader
 * takes a version only from a string constant stored straight into the named field of a class
 * file.
 */
package cinnamon.agent.core.util;

import org.junit.jupiter.api.Test;

import java.nio.file.Paths;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionTest {
    @Test
    void parsesNumbersAndRest() {
        assertEquals("1.0-RC1", new Version("1.0-RC1").toString());
        assertEquals("2.6.14", new Version("2.6.14").toString());
        // Java's 1.8.0_292 form drops the leading 1 and uses the update after the underscore as
        // the third number; a bare 17 becomes 17.0.0.
        assertEquals(new Version("8.0.292"), Version.ofJava("1.8.0_292"));
        assertEquals(new Version("17.0.0"), Version.ofJava("17"));
    }

    @Test
    void comparesNumbersThenRest() {
        assertTrue(new Version("2.6.14").compareTo(new Version("2.6.9")) > 0);
        // A release sorts after a pre-release of itself that carries a suffix.
        assertTrue(new Version("2.6.0").compareTo(new Version("2.6.0-M1")) < 0);
        // 2.6 wins on its second number, 6 against 5.
        assertTrue(new Version("2.6").isAtLeast(new Version("2.5.31")));
        assertFalse(new Version("2.5.31").isAtLeast(2, 6, 0));
        // a build after 2.6.13 counts as 2.6.14
        assertTrue(new Version("2.6.13-5-gabc123").isAtLeast(2, 6, 14));
        // The test expects isAtLeast to reject, with IllegalArgumentException, a bound that
        // carries a rest part such as -RC1.
        assertThrows(IllegalArgumentException.class, () -> new Version("2.6").isAtLeast(new Version("2.6.0-RC1")));
    }

    /** Its fields are set in the constructor as a library's version class sets its own. */
    static class Holder {
        String version = "2.6.14";
        String label = "1.2.3";
        /**
         * Not a compile-time constant: the value comes from a method call, so no string literal is
         * stored directly into this field.
         */
        String computed = String.valueOf(7);
    }

    @Test
    void readsOnlyAConstantAssignedToTheField() {
        // The path is relative to the working directory, so this test expects to run from the
        // module root.
        Resources resources = new Resources.ClassDirectoryResources(Paths.get("target/test-classes"));
        String holder = "cinnamon/agent/core/util/VersionTest$Holder.class";
        // Holder's field initialisers are compiled into its constructor, where the literal 2.6.14
        // is stored into version.
        assertEquals(Optional.of(new Version("2.6.14")), new VersionReader(holder, "version").readFrom(resources));
        // the constant before it belongs to another field
        assertEquals(Optional.empty(), new VersionReader(holder, "computed").readFrom(resources));
    }
}
