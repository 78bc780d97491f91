package logging;

/**
 * The logger {@link LoggerFactory} makes. The files give the project's logger several names
 * ({@link Logger2}, {@link Logger}, yd.Logger, yd.Logger2, logger.Logger2, AppLogger);
 * each is an empty subclass of the one before, in that order, so this last one is all of them.
 */
public class AppLogger extends logger.Logger2 {

    AppLogger(org.apache.log4j.Logger delegate) {
        super(delegate);
    }
}
