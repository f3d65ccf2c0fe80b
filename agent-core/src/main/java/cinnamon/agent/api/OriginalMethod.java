package cinnamon.agent.api;

/**
 * Placeholder calls that an instrumented method uses to call the original method.
 *
 * The call used is chosen by the type of the return value, e.g. {@code int value = OriginalMethod.callInt()}
 */
public final class OriginalMethod {
    /**
     * Only a static call target; never instantiated.
     */
    private OriginalMethod() {}

    /**
     * These bodies are never meant to run: an instrumented method's call to them is replaced with
     * a call to the original method, so the returned defaults are placeholders.
     */
    public static void callVoid() {
    }

    public static boolean callBoolean() {
        return false;
    }

    public static byte callByte() {
        return 0;
    }

    public static short callShort() {
        return 0;
    }

    public static char callChar() {
        return 0;
    }

    public static int callInt() {
        return 0;
    }

    public static long callLong() {
        return 0L;
    }

    public static float callFloat() {
        return 0f;
    }

    public static double callDouble() {
        return 0d;
    }

    public static Object call() {
        return null;
   }

    /**
     * Generic variant lets object results be assigned without a cast at the call site.
     */
    public static <T> T callTyped() {
        return null;
    }

}
