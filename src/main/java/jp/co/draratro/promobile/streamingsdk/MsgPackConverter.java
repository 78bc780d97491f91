/*
 * Converts between msgpack Value trees and plain Java objects, and reads typed fields out of the
 * decoded maps. toJava walks a Value recursively into Boolean, Long, Double, String, MessageMap
 * and MessageList, and toValue walks Java objects back into Values. The is*, as* and get* helpers
 * then let callers pull a map, list, string or long out of a decoded map. When a key is absent or
 * holds another type they give null, zero, false or an empty collection instead of failing.
 */
package jp.co.draratro.promobile.streamingsdk;

import message.MessageList;
import message.MessageMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

@SuppressWarnings({"unchecked", "cast"})
final class MsgPackConverter {

    // Nil, null, and any kind not tested below, such as binary or extension values, give null.
    // Integers always widen to Long and floats to Double, so a decoded 7 is a Long and must be
    // compared as one.
    public static Object toJava(final Value value) {
        Object object = null;
        if (value != null) {
            if (!value.isNilValue()) {
                if (value.isBooleanValue()) {
                    object = value.asBooleanValue().getBoolean();
                } else if (value.isIntegerValue()) {
                    object = value.asIntegerValue().toLong();
                } else if (value.isFloatValue()) {
                    object = value.asFloatValue().toDouble();
                } else if (value.isStringValue()) {
                    object = value.asStringValue().toString();
                } else if (value.isMapValue()) {
                    object = new MessageMap();
                    // Keys are converted too, so a string key becomes a String and an integer key
                    // a Long, and a lookup with an Integer key will not match it.
                    for (Map.Entry<Value, Value> entry : value.asMapValue().entrySet()) {
                        ((MessageMap) object).put(toJava(entry.getKey()), toJava(entry.getValue()));
                    }
                } else if (value.isArrayValue()) {
                    object = new MessageList();
                    for (Value messagePackValue : value.asArrayValue()) {
                        ((MessageList) object).add(toJava(messagePackValue));
                    }
                }
            }
        }
        return object;
    }

    // Maps each supported Java type to its msgpack kind and recurses into maps and lists. Null
    // becomes a nil Value, but an object of any other type, such as Short or byte[], gives null
    // instead of a Value.
    public static Value toValue(final Object value) {
        Value messagePackValue = null;
        if (value == null) {
            messagePackValue = ValueFactory.newNil();
        } else if (value instanceof Boolean) {
            messagePackValue = ValueFactory.newBoolean(Boolean.parseBoolean(value.toString()));
        } else if (value instanceof Integer) {
            messagePackValue = ValueFactory.newInteger(Integer.parseInt(value.toString()));
        } else if (value instanceof Long) {
            messagePackValue = ValueFactory.newInteger(Long.parseLong(value.toString()));
        } else if (value instanceof Float) {
            messagePackValue = ValueFactory.newFloat(Float.parseFloat(value.toString()));
        } else if (value instanceof Double) {
            messagePackValue = ValueFactory.newFloat(Double.parseDouble(value.toString()));
        } else if (value instanceof String) {
            messagePackValue = ValueFactory.newString((String) value);
        } else if (value instanceof Map) {
            Map map = cast(value);

            Map<Value, Value> result = new HashMap<>();
            Iterator iterator = map.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                result.put(toValue(entry.getKey()), toValue(entry.getValue()));
            }
            messagePackValue = ValueFactory.newMap(result);
        } else if (value instanceof List) {
            List list = cast(value);
            Iterator iterator = list.iterator();

            List<Value> result = new ArrayList<>();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                result.add(toValue(object));
            }
            messagePackValue = ValueFactory.newArray(result);
        } else if (value instanceof ByteBuffer) {
            // Wraps the buffer's whole backing array, whatever its position and limit.
            messagePackValue = ValueFactory.newBinary(((ByteBuffer) value).array());
        }
        return messagePackValue;
    }

    // Unchecked generic cast so call sites can assign without a warning; a wrong type only fails
    // where the result is used.
    private static <T> T cast(final Object value) {
        return (T) value;
    }

    // Each is* test is false for null and otherwise a plain instanceof check.
    public static boolean isLong(final Object value) {
        return value != null ? value instanceof Long : false;
    }

    public static boolean isDouble(final Object value) {
        return value != null ? value instanceof Double : false;
    }

    public static boolean isBoolean(final Object value) {
        return value != null ? value instanceof Boolean : false;
    }

    public static boolean isList(final Object value) {
        return value != null ? value instanceof List : false;
    }

    public static boolean isMap(final Object value) {
        return value != null ? value instanceof Map : false;
    }

    public static boolean isString(final Object value) {
        return value != null ? value instanceof String : false;
    }


    // A Long passes through. A Double is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2.
    // Anything else, including null, gives 0.
    public static long asLong(final Object value) {
        long aLong = 0;
        if (value != null) {
            if (isLong(value)) {
                aLong = cast(value);
            } else if (isDouble(value)) {
                aLong = ((Double) cast(value)).longValue();
            }
        }

        return aLong;
    }

    public static boolean asBoolean(final Object value) {
        return isBoolean(value) ? (boolean) cast(value) : false;
    }

    // A non-list or null gives a new empty ArrayList, so callers can iterate without a null check.
    public static List asList(final Object value) {
        return isList(value) ? (List) cast(value) : new ArrayList();
    }

    public static Map asMap(final Object value) {
        return isMap(value) ? (Map) cast(value) : new HashMap<>();
    }

    // Null gives an empty string; any other value is cast, so callers must pass a String.
    public static String asString(final Object value) {
        return value != null ? (String) cast(value) : "";
    }

    // Null for a null map, a null key, an absent key, or a key mapped to null, so the get* methods
    // below cannot tell these cases apart.
    private static Object lookup(final Map messageMap, final Object key) {
        return (messageMap != null && key != null && messageMap.containsKey(key))
                ? messageMap.get(key) : null;
    }

    // Null when the lookup fails or the value is not a Map.
    public static Map getMap(final Map messageMap, final Object key) {
        final Object value = lookup(messageMap, key);
        return isMap(value) ? asMap(value) : null;
    }

    public static List getList(final Map messageMap, final Object key) {
        final Object value = lookup(messageMap, key);
        return isList(value) ? asList(value) : null;
    }

    public static String getString(final Map messageMap, final Object key) {
        final Object value = lookup(messageMap, key);
        return isString(value) ? asString(value) : null;
    }

    // Gives 0 when the key is absent or holds any non-Long; a Double stored under the key also
    // gives 0 here, because only Long passes isLong.
    public static long getLong(final Map messageMap, final Object key) {
        final Object value = lookup(messageMap, key);
        return isLong(value) ? asLong(value) : 0;
    }
}
