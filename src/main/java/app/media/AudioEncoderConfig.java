/*
 * Holds audio encoder settings: the AAC MIME type and 128000 bits per second by default. Lombok
 * generates getters, equals, hashCode and toString.
 */
package app.media;

import android.media.MediaFormat;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import logging.Logger2;
import logging.LoggerFactory;

@Getter
@EqualsAndHashCode
@ToString
public class AudioEncoderConfig {

    private static final Logger2 logger = LoggerFactory.getLogger(AudioEncoderConfig.class);

    private String codecName = MediaFormat.MIMETYPE_AUDIO_AAC;
    private int bitrate = 128000;

}
