// Stand-in for the image-loading library's array pool (outside library, not served): get hands out an array, put takes it back.
package app.images;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class ArrayPool {
    private final Map<String, ArrayDeque<Object>> free = new HashMap<>();

    public synchronized Object get(int size, Class arrayClass) {
        ArrayDeque<Object> arrays = free.get(arrayClass.getName() + size);
        Object array = arrays == null ? null : arrays.poll();
        return array != null ? array : Array.newInstance(arrayClass.getComponentType(), size);
    }

    public synchronized void put(Object array) {
        String key = array.getClass().getName() + Array.getLength(array);
        free.computeIfAbsent(key, k -> new ArrayDeque<>()).push(array);
    }
}
