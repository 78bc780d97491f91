package yd;

/** Another name for the project's logger, {@link logging.Logger2}; see {@link logging.AppLogger}. */
public class Logger extends logging.Logger {

    protected Logger(org.apache.log4j.Logger delegate) {
        super(delegate);
    }
}
