/*
 * Collects fixed values and enums: a minimum MTU, two QoS option strings, RTP timestamp rates, and
 * enums for log settings, error codes and media formats. The frame rate, resolution and codec
 * enums carry a text label, and their static lookups scan values() in declaration order, return
 * the first match and return null when nothing matches, so callers must handle null. The text
 * lookups call equals on the argument, so a null argument throws NullPointerException rather than
 * returning null.
 */
package jp.co.draratro.promobile.streamingsdk;

public final class StmtConstants {
   public static final long DEFAULT_MINIMUM_MTU = 1340L;
   /**
    * A comma-separated list of option tokens, some bare and some in name:value form; nothing in
    * this class parses it.
    */
   public static final String DEFAULT_OPUS_QOS = "fec:mff_rs, fec-mfrm-num:3, fec-par-num:0, reorder-num:10, reorder-tout-ms:10, arc:cellular, syn, arq, shp:refresh_del";
   public static final String DEFAULT_EXTREAM_QOS = "arq, syn, arc, arc-mode:cellular, sc-arc-probe-time-ms:3000, sc-arc-probe-interval-ms:5000, sc-arc-enc-rate-keep-time-ms:1000, sc-arc-rcv-buf-for-enc:500, shp-turbo-ratio-max:1.0, fec:on, fec-par-num:0, fec-mfrm-num:0, reorder-num:10, reorder-tout-ms:10, shp:refresh_del";
   /**
    * Timestamp ticks per second; at 90000, one frame at 30 fps advances the RTP timestamp by 90000
    * / 30 = 3000 ticks.
    */
   public static final int RTP_TSRATE_H264 = 90000;
   public static final int RTP_TSRATE_H265 = 90000;
   public static final int RTP_TSRATE_AAC = 48000;

   /**
    * Declared from TRACE through CRITICAL, then NONE; ordinal() follows this order, so any
    * comparison by ordinal depends on keeping it.
    */
   public static enum LogLevel {
      TRACE,
      DEBUG,
      INFO,
      WARNING,
      ERROR,
      CRITICAL,
      NONE;
   }

   /**
    * OK has ordinal 0; inserting or reordering constants shifts the ordinals of those after it.
    */
   public static enum ErrorType {
      OK,
      UNKNOWN,
      INVALID_ARG,
      ALREADY_INITIALIZED,
      NOT_INITIALIZED,
      NOT_READY,
      FAILED_CONNECTION,
      FAILED_AUTHENTICATION,
      CONNECTION_LIMITED_OVER,
      INVALID_LICENSE,
      FAILED_REGISTRATION,
      INVALID_STREAMING_STATUS,
      INVALID_STREAMSETTING,
      ALREADY_CONNECTED,
      NOT_CONNECTED,
      FAILED_LOG_CONFIGURATION,
      STREAMING_ERROR,
      ERROR_RESPONSE,
      RESPONSE_TIMEOUT,
      UNSUPPORTED,
      FAILED_CERT_VERIFICATION;
   }

   public static enum LogMode {
      NONE,
      NORMAL,
      DETAIL,
      PKT;
   }

   public static enum FrameRate {
      FRAME_RATE_2398("23.98p", 23.98F),
      FRAME_RATE_24("24p", 24.0F),
      FRAME_RATE_25("25p", 25.0F),
      FRAME_RATE_2997("29.97p", 29.97F),
      FRAME_RATE_30("30p", 30.0F),
      FRAME_RATE_50("50p", 50.0F),
      FRAME_RATE_5994("59.94p", 59.94F),
      FRAME_RATE_60("60p", 60.0F);

      private final String text;
      private final float fps;

      private FrameRate(String text, float fps) {
         this.text = text;
         this.fps = fps;
      }

      /**
       * Float.equals compares bit patterns, so only the exact stored float matches: 29.97F returns
       * FRAME_RATE_2997, but a computed 30000F / 1001F (about 29.97003) returns null.
       */
      public static FrameRate fpsToEnum(float fps) {
         FrameRate[] rates = values();
         int count = rates.length;

         for(int index = 0; index < count; ++index) {
            FrameRate f = rates[index];
            if (Float.valueOf(f.fps).equals(fps)) {
               return f;
            }
         }

         return null;
      }

      /**
       * Needs the exact case-sensitive label, such as "59.94p"; "59.94" without the p returns
       * null.
       */
      public static FrameRate textToEnum(String text) {
         FrameRate[] rates = values();
         int count = rates.length;

         for(int index = 0; index < count; ++index) {
            FrameRate v = rates[index];
            if (text.equals(v.text)) {
               return v;
            }
         }

         return null;
      }

      public float getFps() {
         return this.fps;
      }

      public String getText() {
         return this.text;
      }
   }

   public static enum Resolution {
      SIZE_3840x2160("3840x2160"),
      SIZE_1920x1080("1920x1080"),
      SIZE_1280x720("1280x720"),
      SIZE_960x540("960x540"),
      SIZE_640x360("640x360");

      private final String text;

      private Resolution(String text) {
         this.text = text;
      }

      /**
       * Needs the exact label with a lowercase x, so "1920x1080" returns SIZE_1920x1080 but
       * "1920X1080" returns null.
       */
      public static Resolution textToEnum(String text) {
         Resolution[] resolutions = values();
         int count = resolutions.length;

         for(int index = 0; index < count; ++index) {
            Resolution r = resolutions[index];
            if (text.equals(r.text)) {
               return r;
            }
         }

         return null;
      }

      public String getText() {
         return this.text;
      }
   }

   public static enum VideoCodec {
      CODEC_H264("H264"),
      CODEC_H265("H265");

      private final String text;

      private VideoCodec(String text) {
         this.text = text;
      }

      /**
       * Case-sensitive: "H265" returns CODEC_H265, while "h265" returns null.
       */
      public static VideoCodec textToEnum(String text) {
         VideoCodec[] codecs = values();
         int count = codecs.length;

         for(int index = 0; index < count; ++index) {
            VideoCodec c = codecs[index];
            if (text.equals(c.text)) {
               return c;
            }
         }

         return null;
      }

      public String getText() {
         return this.text;
      }
   }

   public static enum AudioCodec {
      CODEC_AAC("AAC");

      private final String text;

      private AudioCodec(String text) {
         this.text = text;
      }

      /**
       * Only the exact text "AAC" matches; any other text, lowercase included, returns null.
       */
      public static AudioCodec textToEnum(String text) {
         AudioCodec[] codecs = values();
         int count = codecs.length;

         for(int index = 0; index < count; ++index) {
            AudioCodec c = codecs[index];
            if (text.equals(c.text)) {
               return c;
            }
         }

         return null;
      }

      public String getText() {
         return this.text;
      }
   }

   public static enum MediaType {
      VIDEO,
      AUDIO;
   }
}
