package logging;

/**
 * Makes the project's loggers. LoggerProvider, AppLoggerFactory, logger.LoggerFactory and
 * yd.LoggerFactory are other names for this class.
 */
public class LoggerFactory {

    public static AppLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public static AppLogger getLogger(String name) {
        return new AppLogger(org.apache.log4j.Logger.getLogger(name));
    }
}
