/*
 * Gives the transformer tests observable effects: add and helper each raise the public calls
 * counter, name returns a fixed string, and run and runTwice call helper once and twice.
 */
package cinnamon.agent.core.util;

/** A class the transformer tests rewrite. */
public class Target {
    public int calls;

    public int add(int a, int b) {
        calls++;
        return a + b;
    }

    public String name() {
        return "target";
    }

    public void run() {
        helper();
    }

    public void runTwice() {
        helper();
        helper();
    }

    void helper() {
        calls += 1;
    }

    public static class Inner {
        public String name() {
            return "inner";
        }
    }
}
