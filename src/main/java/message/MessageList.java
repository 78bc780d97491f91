package message;

import java.util.ArrayList;

/**
 * A msgpack array read from the control session, holding the plain Java values of
 * MsgPackConverter.toJava.
 */
public class MessageList extends ArrayList<Object> {
}
