package media.config;

import java.util.List;

import lombok.Data;

/**
 * One streaming session for a transmit controller: the remote address, the QoS parameter string,
 * the receive buffer time, the engine log settings and one MediaConfig per medium. As in
 * MediaConfig, every field is boxed and stays null until it is set; the controllers leave null
 * values out of the engine configuration.
 */
@Data
public class SessionConfig {

    private String qosParameter;
    private String address;
    /**
     * Receive buffer time.
     */
    private Long delay;
    private Long pathMtu;
    private Long recvSockbufsize;
    private Boolean syncEnabled;
    private LogLevel logLevel;
    private LogMode logMode;
    private String logPath;
    private String logFilePrefix;
    private Long rotationFileSize;
    private Integer rotationFileNum;
    private Integer systemLogInterval;
    private List<MediaConfig> mediaConfigs;

    /**
     * Takes the size as a primitive, so the int from the log setting can be passed.
     */
    public void setRotationFileSize(long rotationFileSize) {
        this.rotationFileSize = rotationFileSize;
    }

    /**
     * Returns the first media config of the given type, or null if the session has none.
     */
    public static MediaConfig getMediaConfig(SessionConfig config, MediaConfig.MediaType type) {
        if (config.getMediaConfigs() == null) {
            return null;
        }
        for (MediaConfig mediaConfig : config.getMediaConfigs()) {
            if (mediaConfig.getMediaType() == type) {
                return mediaConfig;
            }
        }
        return null;
    }

    public enum LogLevel {
        Trace,
        Debug,
        Info,
        Warning,
        Error,
        Critical,
        None
    }

    public enum LogMode {
        None,
        Normal,
        Packet,
        Detail
    }
}
