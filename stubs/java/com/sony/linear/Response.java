// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): the response
// to a request; a nil error means success.
package com.sony.linear;

import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

public class Response extends Message {
    private final int messageId;
    private final Value result;
    private final Value error;

    public Response(int messageId, Value result, Value error) {
        this.messageId = messageId;
        this.result = orNil(result);
        this.error = orNil(error);
    }

    public void send(Socket socket) {
        socket.send(toValue());
    }

    public int getMessageId() {
        return messageId;
    }

    public Value getResult() {
        return result;
    }

    public Value getError() {
        return error;
    }

    @Override
    public Type getType() {
        return Type.RESPONSE;
    }

    @Override
    Value toValue() {
        return ValueFactory.newArray(ValueFactory.newInteger(1), ValueFactory.newInteger(messageId), error, result);
    }
}
