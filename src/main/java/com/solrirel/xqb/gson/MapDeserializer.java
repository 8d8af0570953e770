package com.solrirel.xqb.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a JSON object into a Map. Keys given to setType become that type, read by a Gson holding
 * the adapters given to registerDeserialize; other keys keep Gson's default form (Map, List,
 * Double, String, Boolean). The configuration may be done in any order.
 */
public class MapDeserializer implements JsonDeserializer<Map> {

    private final Map<String, Type> keyTypes = new HashMap<String, Type>();
    private final Map<Type, Object> adapters = new LinkedHashMap<Type, Object>();

    public MapDeserializer setType(String key, Type type) {
        keyTypes.put(key, type);
        return this;
    }

    public MapDeserializer registerDeserialize(Type type, Object adapter) {
        adapters.put(type, adapter);
        return this;
    }

    @Override
    public Map deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        GsonBuilder builder = new GsonBuilder();
        for (Map.Entry<Type, Object> adapter : adapters.entrySet()) {
            builder.registerTypeAdapter(adapter.getKey(), adapter.getValue());
        }
        Gson gson = builder.create();

        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            Type type = keyTypes.get(entry.getKey());
            map.put(entry.getKey(), gson.fromJson(entry.getValue(), type == null ? Object.class : type));
        }
        return map;
    }
}
