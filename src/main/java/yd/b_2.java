package yd;

/** Another name for the project's logger, {@link logging.Logger2}; see {@link logging.AppLogger}. */
public class b_2 extends logger.Logger2 {

    protected b_2(org.apache.log4j.Logger delegate) {
        super(delegate);
    }
}
