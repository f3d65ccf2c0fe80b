package cinnamon.shaded.logging;

/**
 * Log levels, ordered by value: a logger at one level prints the messages of that level and of
 * every level with a lower value.
 */
public enum LogLevel {
    ERROR(1),
    WARN(2),
    INFO(3),
    DEBUG(4),
    TRACE(5);

    private final int value;

    LogLevel(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Reads a level name in any case; null or an unknown name gives INFO.
     */
    public static LogLevel fromString(final String name) {
        if (name != null) {
            for (LogLevel level : values()) {
                if (level.name().equalsIgnoreCase(name.trim())) {
                    return level;
                }
            }
        }
        return INFO;
    }
}
