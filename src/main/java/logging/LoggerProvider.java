package logging;

/** Another name for {@link LoggerFactory}, whose static methods it inherits. */
public class LoggerProvider extends LoggerFactory {
}
