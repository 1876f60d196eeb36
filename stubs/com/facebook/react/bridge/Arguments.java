// Stand-in for React Native's Arguments: maps and arrays backed by plain Java maps and lists.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;

public class Arguments {
    /**
     * React Native builds a native-backed WritableNativeMap here, while this stub returns a
     * HashMap-backed map limited to its interfaces' methods.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    private static class JavaOnlyMap implements WritableMap {
        private final HashMap<String, Object> map = new HashMap<>();

        public boolean hasKey(String name) { return map.containsKey(name); }
        public String getString(String name) { return (String) map.get(name); }
        public HashMap<String, Object> toHashMap() { return new HashMap<>(map); }
        public void putString(String key, String value) { map.put(key, value); }
        public void putBoolean(String key, boolean value) { map.put(key, value); }
        public String toString() { return map.toString(); }
    }

    private static class JavaOnlyArray implements WritableArray {
        private final ArrayList<Object> list = new ArrayList<>();

        public void pushMap(ReadableMap map) { list.add(map == null ? null : map.toHashMap()); }
        public ArrayList<Object> toArrayList() { return new ArrayList<>(list); }
        public String toString() { return list.toString(); }
    }
}
