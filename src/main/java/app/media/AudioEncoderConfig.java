package app.media;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import yd.b_2;
import yd.c_2;

@Getter
@EqualsAndHashCode
@ToString
public class AudioEncoderConfig {

    private static final b_2 logger = c_2.i(AudioEncoderConfig.class);

    /**
     * Defaults are the AAC MIME type at 128000 bits per second. Lombok generates getters only.
     */
    private String codecName = "audio/mp4a-latm";
    private int bitrate = 128000;

}
