package yd;

/** Another name for {@link logging.LoggerFactory}, whose static methods it inherits. */
public class c_2 extends logging.LoggerFactory {
}
