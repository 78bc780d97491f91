/*
 * Wraps a log4j logger and offers many method names that map onto six levels. Some names do not
 * match their level: write logs at WARN, alert at ERROR, notice at INFO and verbose at TRACE. Each
 * public method passes its level and text to print. print returns early for a disabled level,
 * fills the placeholders, splits off a trailing throwable and logs with this class's name as the
 * boundary.
 */
package logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The project's logger, over a log4j 1.2 logger. Messages take slf4j-style "{}" placeholders,
 * filled in order from the arguments; a trailing Throwable argument is logged as the throwable.
 */
public class Logger2 {

    // Lets log4j find the caller, not this class, for %C and %L.
    private static final String FQCN = Logger2.class.getName();

    /**
     * Every call is sent to this logger; its name and level come from log4j.
     */
    private final Logger delegate;

    protected Logger2(Logger delegate) {
        this.delegate = delegate;
    }

    public String getName() {
        return delegate.getName();
    }

    // FATAL

    public void fatal(String msg) {
        // With no arguments the text is logged unchanged, so a "{}" in it stays as it is.
        print(Level.FATAL, msg);
    }

    // ERROR

    public void error(String format, Object... args) {
        print(Level.ERROR, format, args);
    }

    public void errorFormat(String format, Object... args) {
        print(Level.ERROR, format, args);
    }

    public void errorWithCause(String msg, Throwable t) {
        // t travels as the only vararg, so print takes it as the throwable and leaves no argument
        // for placeholders.
        print(Level.ERROR, msg, t);
    }

    public void exception(String msg, Throwable t) {
        print(Level.ERROR, msg, t);
    }

    public void logThrowable(String msg, Throwable t) {
        print(Level.ERROR, msg, t);
    }

    public void alert(String format, Object... args) {
        print(Level.ERROR, format, args);
    }

    // WARN

    public void warn(String format, Object... args) {
        print(Level.WARN, format, args);
    }

    public void warnFormat(String format, Object... args) {
        print(Level.WARN, format, args);
    }

    public void warnVarargs(String format, Object... args) {
        print(Level.WARN, format, args);
    }

    public void warnWithCause(String msg, Throwable t) {
        print(Level.WARN, msg, t);
    }

    public void write(String msg) {
        // Logs at WARN even though the name suggests plain output.
        print(Level.WARN, msg);
    }

    // INFO

    public void info(String format, Object... args) {
        print(Level.INFO, format, args);
    }

    public void infoFormat(String format, Object... args) {
        print(Level.INFO, format, args);
    }

    public void notice(String format, Object... args) {
        print(Level.INFO, format, args);
    }

    public void log(String msg) {
        print(Level.INFO, msg);
    }

    public void logFormat(String format, Object... args) {
        print(Level.INFO, format, args);
    }

    // DEBUG

    public void debug(String format, Object... args) {
        print(Level.DEBUG, format, args);
    }

    public void debugFormat(String format, Object... args) {
        print(Level.DEBUG, format, args);
    }

    public void debugWithCause(String msg, Throwable t) {
        print(Level.DEBUG, msg, t);
    }

    // TRACE

    public void trace(String format, Object... args) {
        print(Level.TRACE, format, args);
    }

    public void verbose(String msg) {
        print(Level.TRACE, msg);
    }

    private void print(Level level, String format, Object... args) {
        // Checked first so that a disabled level costs no formatting.
        if (!delegate.isEnabledFor(level)) {
            return;
        }
        int count = args.length;
        Throwable thrown = null;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            // Taking the throwable out of count keeps it out of the placeholders; ("a {} b", 5,
            // ex) gives "a 5 b" with ex attached.
            thrown = (Throwable) args[--count];
        }
        String message = format;
        // A null message (often e.getMessage()) is logged as it is.
        if (count > 0 && format != null) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (int i = 0; i < count; i++) {
                int at = format.indexOf("{}", from);
                // Arguments left over after the last "{}" are dropped; placeholders left over
                // after the last argument stay as literal text.
                if (at < 0) {
                    break;
                }
                // "x={} y={}" with 1 and 2 gives "x=1 y=2"; a null argument appears as "null".
                sb.append(format, from, at).append(args[i]);
                from = at + 2;
            }
            // Copies the rest of the format after the last placeholder that was replaced.
            message = sb.append(format, from, format.length()).toString();
        }
        delegate.log(FQCN, level, message, thrown);
    }
}
