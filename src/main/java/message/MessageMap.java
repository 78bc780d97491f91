package message;

import java.util.HashMap;

/**
 * A msgpack map read from the control session, keyed and valued by the plain Java values of
 * MsgPackConverter.toJava.
 */
public class MessageMap extends HashMap<Object, Object> {
}
