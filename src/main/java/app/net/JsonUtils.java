/*
 * Static helpers that parse JSON text with org.json. Parse errors print a stack trace and return
 * an empty list or null instead of throwing.
 */
package app.net;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static List<String> parseStringArray(String json) {
        try {
            ArrayList<String> res = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(json);
            // Each element is stored as its toString text, so nested objects and numbers become
            // strings. An element that cannot be read is skipped.
            IntStream.range(0, jsonArray.length()).forEach(index -> addArrayItem(res, jsonArray, index));
            return res;
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static String getJsonString(String json, String key) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Malformed json, or a key getString cannot read, ends in the catch below and returns
            // null.
            return jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void addArrayItem(ArrayList<String> res, JSONArray jsonArray, int i) {
        try {
            res.add(jsonArray.get(i).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
