/*
 * Converts a React Native bridge map into a plain Java map of string keys to string values. It
 * walks every key once and copies string values across, and the first value of any other type
 * aborts the whole conversion.
 */
package com.teltedor.homeappnativebridge.util;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

    /**
     * Returns a Map<String, String> from a ReadableMap.  Only supports key-value pairs where
     * the value is a string for now.
     */
    public static Map<String, String> readableMapToStringMap(ReadableMap readableMap) throws Exception {
        Map<String, String> returnMap = new HashMap<String, String>();
        final ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);

            switch(type) {
                case String:
                    returnMap.put(key, readableMap.getString(key));
                    break;
                default:
                    // Null, number, boolean, nested map or array values all land here, so no
                    // partially filled map is ever returned.
                    throw new Exception("Unsupported value type");
            }
        }

        // An empty input map yields an empty HashMap.
        return returnMap;
    }
}
