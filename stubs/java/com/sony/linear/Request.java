// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): a request;
// its response comes back as a Response message with the same message id.
package com.sony.linear;

import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

public class Request extends Message {
    private final String method;
    private final Value params;
    private int messageId;

    public Request(String method, Value params) {
        this.method = method;
        this.params = orNil(params);
    }

    Request(int messageId, String method, Value params) {
        this(method, params);
        this.messageId = messageId;
    }

    /**
     * Sends the request with the socket's next message id. The timeout is the caller's: it waits
     * for the response itself, so nothing here waits or times out.
     */
    public void send(Socket socket, int timeoutMillis) {
        messageId = socket.nextMessageId();
        socket.send(toValue());
    }

    public String getMethod() {
        return method;
    }

    public Value getParams() {
        return params;
    }

    public int getMessageId() {
        return messageId;
    }

    @Override
    public Type getType() {
        return Type.REQUEST;
    }

    @Override
    Value toValue() {
        return ValueFactory.newArray(ValueFactory.newInteger(0), ValueFactory.newInteger(messageId),
                ValueFactory.newString(method), params);
    }
}
