/*
 * Supplies the fields and methods that the transformers copy into Target; since it extends Target,
 * its bodies can already use calls, name and add.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.api.OriginalMethod;

/** Members that the transformer tests copy into Target. */
public class TargetTemplate extends Target {
    public String extra = "x";

    public String extra() {
        return extra + name();
    }

    public int aroundAdd(int a, int b) {
        // Stands for the call to the original add with the wrapper's own arguments.
        int sum = OriginalMethod.callInt();
        return sum * 10 + calls;
    }

    @Override
    public String name() {
        return "wrapped";
    }

    public void beforeHelper() {
        calls += 100;
    }

    public void afterHelper() {
        calls += 1000;
    }
}
