package logger;

/** Another name for {@link logging.LoggerFactory}, whose static methods it inherits. */
public class LoggerFactory extends logging.LoggerFactory {
}
