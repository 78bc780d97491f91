// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): a
// msgpack-RPC message. On the wire a request is [0, msgid, method, params], a response
// [1, msgid, error, result] and a notification [2, method, params]; params may be any value.
package com.sony.linear;

import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

public abstract class Message {
    public enum Type {
        REQUEST,
        RESPONSE,
        NOTIFY,
    }

    public abstract Type getType();

    abstract Value toValue();

    static Value orNil(Value value) {
        return (value != null) ? value : ValueFactory.newNil();
    }

    /** Throws MessageTypeCastException or IndexOutOfBoundsException for what is not a message. */
    static Message fromValue(Value value) {
        ArrayValue array = value.asArrayValue();
        switch (array.get(0).asIntegerValue().toInt()) {
            case 0:
                return new Request(array.get(1).asIntegerValue().toInt(),
                        array.get(2).asStringValue().asString(), array.get(3));
            case 1:
                return new Response(array.get(1).asIntegerValue().toInt(), array.get(3), array.get(2));
            case 2:
                return new Notify(array.get(1).asStringValue().asString(), array.get(2));
            default:
                throw new IllegalArgumentException("not a msgpack-RPC message: " + value);
        }
    }
}
