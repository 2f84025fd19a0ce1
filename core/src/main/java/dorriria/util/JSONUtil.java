package dorriria.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class JSONUtil {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Writes maps as objects and iterables as arrays. Numbers and booleans stay JSON values, and
     * any other object is written as its toString() string.
     */
    public static void writeObject(File file, Object object) throws IOException {
        IOUtil.stringToFile(GSON.toJson(toJson(object)), file);
    }

    /**
     * Objects come back as maps, arrays as lists and numbers as doubles. Malformed input throws a
     * JsonSyntaxException.
     */
    public static Map readMap(String json) {
        return GSON.fromJson(json, Map.class);
    }

    private static JsonElement toJson(Object o) {
        if (o == null) return JsonNull.INSTANCE;
        if (o instanceof Map) {
            JsonObject r = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                r.add(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return r;
        }
        if (o instanceof Iterable) {
            JsonArray r = new JsonArray();
            for (Object item : (Iterable<?>) o) r.add(toJson(item));
            return r;
        }
        if (o instanceof Number) return new JsonPrimitive((Number) o);
        if (o instanceof Boolean) return new JsonPrimitive((Boolean) o);
        return new JsonPrimitive(o.toString());
    }
}
