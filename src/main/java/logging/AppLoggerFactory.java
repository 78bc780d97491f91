package logging;

/** Another name for {@link LoggerFactory}, whose static methods it inherits. */
public class AppLoggerFactory extends LoggerFactory {
}
