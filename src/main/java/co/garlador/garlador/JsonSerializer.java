/*
 * Converts objects to JSON and back with one Gson, and turns Gson's unchecked parse failures into
 * the checked JsonException.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

class JsonSerializer {
    private final Gson gson = new Gson();

    String toJson(Object value) {
        return gson.toJson(value);
    }

    <T> T fromJson(String json, Class<T> type) throws JsonException {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            throw new JsonException(e);
        }
    }
}
