/*
 * Turns an HTTP error response into an HttpError that also carries the body's JSON "error" string
 * as a reason. The constructor passes code and body to the parent, then parses the body's
 * character stream. Callers should check hasReason before getReason, because the reason stays null
 * when the body is JSON null, lacks the field or fails to parse.
 */
package io.dorravik.sigfoxapi.errors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

public class SMError extends HttpError
{

    /**
     * Null unless the body was a JSON object whose "error" member converts to a string.
     */
    private String reason;

    private Integer elementAsInt(JsonObject json, String name)
    {
        Integer result = null;
        JsonElement element = json.get(name);
        if (element != null) {
            try {
                result = element.getAsInt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private String elementAsString(JsonObject json, String name)
    {
        String result = null;
        JsonElement element = json.get(name);
        if (element != null) {
            try {
                result = element.getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public SMError(int code, ResponseBody responseBody)
    {
        super(code, responseBody);
        try {
            JsonElement element = new JsonParser().parse(responseBody.charStream());
            if (!element.isJsonNull()) {
                // A body that is not an object, such as an array, makes getAsJsonObject throw, and
                // the catch below leaves reason null.
                JsonObject json = element.getAsJsonObject();
                reason = elementAsString(json, "error");
            } else {
                reason = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasReason()
    {
        return reason != null;
    }
    public String getReason() { return reason; }
}
