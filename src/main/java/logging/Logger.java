package logging;

/** Another name for the project's logger, {@link Logger2}; see {@link AppLogger}. */
public class Logger extends Logger2 {

    protected Logger(org.apache.log4j.Logger delegate) {
        super(delegate);
    }
}
