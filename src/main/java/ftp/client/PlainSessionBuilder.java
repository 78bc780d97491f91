/*
 * Builds an unencrypted FTP client by running the base class's setup steps in a fixed order:
 * configure, connect, log in, optionally enter passive mode, then set binary type. Any exception
 * is logged and null is returned instead of a client.
 */
package ftp.client;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

import jp.co.draratro.promobile.zero.common.data.classes.ClipTransferData;

import logging.Logger2;
import logging.LoggerFactory;

public class PlainSessionBuilder extends SessionBuilder {
    private final static Logger2 log = LoggerFactory.getLogger(PlainSessionBuilder.class);

    public PlainSessionBuilder(ClipTransferData data) {
        super(data);
    }

    public FTPClient createClient() {
        FTPClient client = new FTPClient();
        try {
            configure(client);
            connect(client, data);
            login(client, data);
            if (data.isPsvMode()) {
                enablePassiveMode(client);
            }
            setBinaryType(client);
            return client;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The socket stays open only if connect succeeded, so a failure in a later step needs
            // this disconnect. A failed disconnect is ignored because null is returned either way.
            if (client.isConnected()) {
                try {
                    client.disconnect();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }
}
