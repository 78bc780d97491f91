/*
 * Forwards log4j events to Android's Logcat, picking the Log method from the event level. The tag
 * and the message are formatted by two separate layouts: the tag layout defaults to the logger
 * category pattern, and the message layout is the one set on the appender. Any throwable attached
 * to the event is passed through, so Logcat prints its stack trace.
 */
package logging;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class LogcatAppender extends AppenderSkeleton {

  protected Layout tagLayout;

  public LogcatAppender(Layout defaultLayout) {
    // The pattern %c formats the logger category, so by default each Logcat tag is the logger
    // name.
    this(defaultLayout, new PatternLayout("%c"));
  }

  public LogcatAppender(Layout defaultLayout, Layout tagLayout) {
    this.tagLayout = tagLayout;
    this.setLayout(defaultLayout);
  }

  @Override
  protected void append(LoggingEvent loggingEvent) {
    // Levels are matched by their integer values; any level not listed here, such as ALL, OFF or a
    // custom level, falls to default and is dropped silently.
    switch (loggingEvent.getLevel().toInt()) {
      case Level.TRACE_INT:
        if (loggingEvent.getThrowableInformation() != null) {
          Log.v(getTagLayout().format(loggingEvent), getLayout().format(loggingEvent), loggingEvent.getThrowableInformation().getThrowable());
        } else {
          Log.v(getTagLayout().format(loggingEvent), getLayout().format(loggingEvent));
        }
        break;
      case Level.DEBUG_INT:
        if (loggingEvent.getThrowableInformation() != null) {
          Log.d(getTagLayout().format(loggingEvent), getLayout().format(loggingEvent), loggingEvent.getThrowableInformation().getThrowable());
        } else {
          Log.d(getTagLayout().format(loggingEvent), getLayout().format(loggingEvent));
        }
        break;
      case Level.INFO_INT:
        if (loggingEvent.getThrowableInformation() != null) {
          Log.i(getTagLayout().format(loggingEvent), getLayout().format(loggingEvent), loggingEvent.getThrowableInformation().getThrowable());
        } else {
          Log.i(getTagLayout().format(loggingEvent), getLayout().format(loggingEvent));
        }
        break;
      case Level.WARN_INT:
        if (loggingEvent.getThrowableInformation() != null) {
          Log.w(getTagLayout().format(loggingEvent), getLayout().format(loggingEvent), loggingEvent.getThrowableInformation().getThrowable());
        } else {
          Log.w(getTagLayout().format(loggingEvent), getLayout().format(loggingEvent));
        }
        break;
      case Level.ERROR_INT:
        if (loggingEvent.getThrowableInformation() != null) {
          Log.e(getTagLayout().format(loggingEvent), getLayout().format(loggingEvent), loggingEvent.getThrowableInformation().getThrowable());
        } else {
          Log.e(getTagLayout().format(loggingEvent), getLayout().format(loggingEvent));
        }
        break;
      // FATAL maps to Log.wtf, Logcat's most severe call, with the same throwable handling as the
      // other levels.
      case Level.FATAL_INT:
        if (loggingEvent.getThrowableInformation() != null) {
          Log.wtf(getTagLayout().format(loggingEvent), getLayout().format(loggingEvent), loggingEvent.getThrowableInformation().getThrowable());
        } else {
          Log.wtf(getTagLayout().format(loggingEvent), getLayout().format(loggingEvent));
        }
        break;
      default:
        break;
    }
  }

  @Override
  public boolean requiresLayout() {
    // Returning true tells log4j that this appender needs a layout, and both constructors supply
    // one.
    return true;
  }

  /**
   * Nothing is held open, because every event is handed straight to Logcat.
   */
  @Override
  public void close() {
    // do nothing
  }

  public Layout getTagLayout() {
    return tagLayout;
  }
}
