/*
 * Holds the shared steps that concrete builders call to set up an FTP session from the transfer
 * data: timeouts and encoding, connecting to a resolved address, login, passive mode and binary
 * file type. The connect, login, passive and binary steps each end by checking the client's
 * current reply code. A code that is not a 2xx completion throws FtpReplyException, which stops
 * the caller's sequence at that step.
 */
package ftp.client;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import ftperror.FtpReplyException;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;

import jp.co.draratro.promobile.zero.common.data.classes.ClipTransferData;

import logging.Logger2;
import logging.LoggerFactory;

public abstract class SessionBuilder {
    private static final Logger2 log = LoggerFactory.getLogger(SessionBuilder.class);

    final ClipTransferData data;

    SessionBuilder(ClipTransferData data) {
        this.data = data;
    }

    /**
     * CR and LF are turned into spaces so that a multi-line server reply becomes a one-line
     * exception message. For example, "530 Login incorrect.\r\n" becomes "530 Login incorrect.  ".
     */
    private void checkReply(FTPClient client) throws FtpReplyException {
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            String reason = client.getReplyString();
            reason = reason
                    .replaceAll("[\r\n]", " ");
            throw new FtpReplyException(reason);
        }
    }

    /**
     * Picks the first IPv4 address among all the host's addresses. If there is none, for example
     * when the host resolves only to IPv6, it falls back to the first address returned.
     */
    private static InetAddress resolveIpv4Address(String host) throws UnknownHostException {
        InetAddress[] addresses = InetAddress.getAllByName(host);

        InetAddress inetAddress = null;
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                inetAddress = address;
                break;
            }
        }
        return (inetAddress == null && addresses.length > 0) ? addresses[0] : inetAddress;
    }

    void connect(FTPClient client, ClipTransferData data) throws IOException, FtpReplyException {
        InetAddress inetAddress = resolveIpv4Address(data.getHost());
        log.debug("address = " + inetAddress.toString());
        client.connect(inetAddress, data.getPort());
        checkReply(client);
    }

    void login(FTPClient client, ClipTransferData data) throws IOException, FtpReplyException {
        client.login(data.getUser(), data.getPass());

        log.debug("login result=" + client.getReplyCode() + " " + data.getUser());
        checkReply(client);
    }

    void configure(FTPClient client) {
        // One 10-second value serves as both the socket default timeout and the data timeout. The
        // 60-second keep-alive applies to the control connection while a transfer runs, and
        // 0x100000 sets a 1 MiB buffer.
        int timeoutMillis = 10000;
        client.setDefaultTimeout(timeoutMillis);
        client.setDataTimeout(Duration.ofMillis(timeoutMillis));
        client.setControlKeepAliveTimeout(Duration.ofSeconds(60));
        client.setControlEncoding("utf-8");
        client.setBufferSize(0x100000);
    }

    void enablePassiveMode(FTPClient client) throws FtpReplyException {
        client.enterLocalPassiveMode();
        log.debug("pasv result=" + client.getReplyCode());
        checkReply(client);
    }

    void setBinaryType(FTPClient client) throws IOException, FtpReplyException {
        // 2: バイナリ転送
        client.setFileType(2);
        checkReply(client);
    }
}
