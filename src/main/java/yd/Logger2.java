package yd;

/** Another name for the project's logger, {@link logging.Logger2}; see {@link logging.AppLogger}. */
public class Logger2 extends yd.Logger {

    protected Logger2(org.apache.log4j.Logger delegate) {
        super(delegate);
    }
}
