// Stand-in for the host platform: JSON through fastjson; integral numbers read into maps/lists/Object are Long.
package kd.bos.dataentity.serialization;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (!isPlain(cls)) {
            return JSON.parseObject(json, cls);
        }
        Object value = longs(JSON.parse(json));
        if (value == null || cls.isInstance(value)) {
            return cls.cast(value);
        }
        try {
            T copy = cls.getDeclaredConstructor().newInstance();
            if (copy instanceof Map) {
                ((Map<Object, Object>) copy).putAll((Map<?, ?>) value);
            } else {
                ((Collection<Object>) copy).addAll((Collection<?>) value);
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot read JSON as " + cls, e);
        }
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        if (!isPlain(cls)) {
            return JSON.parseArray(json, cls);
        }
        return ((JSONArray) longs(JSON.parse(json))).toJavaList(cls);
    }

    private static boolean isPlain(Class<?> cls) {
        return cls == Object.class || Map.class.isAssignableFrom(cls) || Collection.class.isAssignableFrom(cls);
    }

    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                e.setValue(longs(e.getValue()));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.size(); i++) {
                array.set(i, longs(array.get(i)));
            }
        }
        return value;
    }
}
