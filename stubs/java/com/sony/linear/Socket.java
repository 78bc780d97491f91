// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): one client
// connection to host:port. connect() returns at once; the socket's own thread connects and then
// reads the peer's messages. Every event of a connection comes on that thread: a ConnectEvent with
// the outcome (after an ErrorEvent with the cause when it failed), a MessageEvent per message, and
// a DisconnectEvent when a connection that was made closes, whichever side closes it.
package com.sony.linear;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePackException;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import jdk.net.ExtendedSocketOptions;

public abstract class Socket {
    public enum State {
        CLOSED,
        CONNECTING,
        CONNECTED,
    }

    private final Client client;
    private final String host;
    private final int port;
    private final Addrinfo peerInfo;
    private final AtomicInteger lastMessageId = new AtomicInteger();
    private volatile State state = State.CLOSED;
    private volatile Addrinfo selfInfo = new Addrinfo("", 0);
    /** The current connection: the TCP socket while connecting, then the one the messages use. */
    private java.net.Socket link;
    private MessagePacker packer;

    Socket(Client client, String host, int port) {
        this.client = client;
        this.host = host;
        this.port = port;
        this.peerInfo = new Addrinfo(host, port);
    }

    /** Puts the message layer over a connected TCP socket; plain TCP uses the socket itself. */
    java.net.Socket open(java.net.Socket tcp, String host, int port, int timeoutMillis) throws IOException {
        return tcp;
    }

    /** Starts connecting unless a connection is already made or being made. */
    public synchronized boolean connect(int timeoutMillis) {
        if (state != State.CLOSED) {
            return false;
        }
        java.net.Socket tcp = new java.net.Socket();
        link = tcp;
        state = State.CONNECTING;
        Thread thread = new Thread(() -> run(tcp, timeoutMillis), "linear " + host + ":" + port);
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** Closes the connection; one still being made ends without events. */
    public void disconnect() {
        java.net.Socket socket;
        synchronized (this) {
            socket = link;
            link = null;
            packer = null;
            state = State.CLOSED;
        }
        closeQuietly(socket);
    }

    /** TCP keep-alive: a probe every interval seconds of silence, given up after count probes. */
    public void keepAlive(int count, int interval) {
        java.net.Socket socket;
        synchronized (this) {
            socket = link;
        }
        try {
            socket.setKeepAlive(true);
            socket.setOption(ExtendedSocketOptions.TCP_KEEPIDLE, interval);
            socket.setOption(ExtendedSocketOptions.TCP_KEEPINTERVAL, interval);
            socket.setOption(ExtendedSocketOptions.TCP_KEEPCOUNT, count);
        } catch (IOException | UnsupportedOperationException e) {
            client.fireError(new ErrorEvent(this, e));
        }
    }

    public State getState() {
        return state;
    }

    public Addrinfo getSelfInfo() {
        return selfInfo;
    }

    public Addrinfo getPeerInfo() {
        return peerInfo;
    }

    int nextMessageId() {
        return lastMessageId.incrementAndGet();
    }

    /** Writes one message; a failure, or no connection, is told as an ErrorEvent. */
    void send(Value message) {
        MessagePacker out;
        synchronized (this) {
            out = packer;
        }
        if (out == null) {
            client.fireError(new ErrorEvent(this, new IOException("not connected")));
            return;
        }
        try {
            synchronized (out) {
                out.packValue(message);
                out.flush();
            }
        } catch (IOException e) {
            client.fireError(new ErrorEvent(this, e));
        }
    }

    private void run(java.net.Socket tcp, int timeoutMillis) {
        java.net.Socket socket;
        OutputStream output;
        try {
            tcp.connect(new InetSocketAddress(host, port), timeoutMillis);
            socket = open(tcp, host, port, timeoutMillis);
            output = socket.getOutputStream();
        } catch (IOException e) {
            boolean current;
            synchronized (this) {
                current = (link == tcp);
                if (current) {
                    link = null;
                    state = State.CLOSED;
                }
            }
            closeQuietly(tcp);
            if (current) {
                client.fireError(new ErrorEvent(this, e));
                client.fireConnect(new ConnectEvent(this));
            }
            return;
        }
        synchronized (this) {
            if (link != tcp) {
                closeQuietly(socket);
                return;
            }
            link = socket;
            packer = MessagePack.newDefaultPacker(output);
            selfInfo = new Addrinfo(socket.getLocalAddress().getHostAddress(), socket.getLocalPort());
            state = State.CONNECTED;
        }
        client.fireConnect(new ConnectEvent(this));
        read(socket);
    }

    private void read(java.net.Socket socket) {
        Exception failure = null;
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(socket.getInputStream())) {
            while (unpacker.hasNext()) {
                client.fireMessage(new MessageEvent(this, Message.fromValue(unpacker.unpackValue())));
            }
        } catch (IOException | RuntimeException e) {
            // A broken or garbled stream, or a listener that threw: the connection ends here.
            failure = e;
        }
        boolean current;
        synchronized (this) {
            current = (link == socket);
            if (current) {
                link = null;
                packer = null;
                state = State.CLOSED;
            }
        }
        closeQuietly(socket);
        // After disconnect() the read fails because the socket was closed: that is no error.
        if (current && failure != null) {
            client.fireError(new ErrorEvent(this, failure));
        }
        client.fireDisconnect(new DisconnectEvent(this));
    }

    private static void closeQuietly(java.net.Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
