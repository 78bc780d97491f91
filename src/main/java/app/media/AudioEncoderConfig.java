package app.media;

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

    /**
     * Defaults are the AAC MIME type at 128000 bits per second. Lombok generates getters only.
     */
    private String codecName = "audio/mp4a-latm";
    private int bitrate = 128000;

}
