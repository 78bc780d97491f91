// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): a
// notification, which gets no response.
package com.sony.linear;

import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

public class Notify extends Message {
    private final String method;
    private final Value params;

    public Notify(String method, Value params) {
        this.method = method;
        this.params = orNil(params);
    }

    public void send(Socket socket) {
        socket.send(toValue());
    }

    public String getMethod() {
        return method;
    }

    public Value getParams() {
        return params;
    }

    @Override
    public Type getType() {
        return Type.NOTIFY;
    }

    @Override
    Value toValue() {
        return ValueFactory.newArray(ValueFactory.newInteger(2), ValueFactory.newString(method), params);
    }
}
