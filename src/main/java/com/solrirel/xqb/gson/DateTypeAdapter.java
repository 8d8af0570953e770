/*
 * Gson adapter that reads and writes java.util.Date. serialize always writes milliseconds, and
 * deserialize accepts a number or text, so a date that arrived as text goes back out as a number.
 */
package com.solrirel.xqb.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates on the wire are epoch milliseconds (a JSON number); "yyyy-MM-dd HH:mm:ss" strings are
 * accepted too.
 */
public class DateTypeAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A JSON object or array here makes getAsJsonPrimitive throw.
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            // The number is taken as milliseconds, e.g. 0 gives the epoch instant.
            return new Date(primitive.getAsLong());
        }
        try {
            // A new formatter for each call keeps the adapter usable from several threads; the
            // text is read in the device's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(primitive.getAsString());
        } catch (ParseException e) {
            // Unparseable text becomes JsonParseException, so Gson reports it like any other
            // malformed input.
            throw new JsonParseException(e);
        }
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Only the instant is kept; any original text form is not preserved.
        return new JsonPrimitive(src.getTime());
    }
}
