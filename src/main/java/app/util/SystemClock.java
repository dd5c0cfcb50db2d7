package app.util;

/**
 * Default implementation of {@link Clock} using {@link System#currentTimeMillis()}.
 */
public class SystemClock implements Clock {
    private static final SystemClock INSTANCE = new SystemClock();

    /**
     * Stateless, so one shared instance serves all callers. The private constructor keeps it the
     * only one.
     */
    public static Clock getInstance() {
        return INSTANCE;
    }

    @Override
    public final long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private SystemClock() {
    }
}
