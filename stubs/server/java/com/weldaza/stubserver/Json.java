/* Stand-in for the studio's servers (test code): JSON and date helpers. */
package com.weldaza.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Gson the stand-in server writes with, the error bodies it sends, and the date forms it
 * reads and writes.
 */
final class Json {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Date-time form of the replies: ISO 8601 with the offset, which Gson's Date adapter reads. */
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /** Forms the app may send a date in: ISO with or without offset, a date alone, Gson's default. */
    private static final String[] READ_FORMS = {
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
            "MMM d, yyyy h:mm:ss a", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy"
    };

    private Json() {
    }

    /** An error body of the legacy kind: {"Message": text}. */
    static JsonObject message(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", text);
        return body;
    }

    /** An error body the app parses as ErrorCodeResponse: {"ErrorCode": code, "Message": text}. */
    static JsonObject errorCode(int code, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("ErrorCode", code);
        body.addProperty("Message", text);
        return body;
    }

    static JsonElement tree(Object value) {
        return value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value);
    }

    static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(ISO, Locale.US).format(date);
    }

    /** Reads a date in any of the accepted forms, or epoch milliseconds; null when absent or unreadable. */
    static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        if (value.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(value));
        }
        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1) + "+00:00";
        }
        for (String form : READ_FORMS) {
            SimpleDateFormat format = new SimpleDateFormat(form, Locale.US);
            format.setLenient(false);
            String normal = value.replace('\u202f', ' ');
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(normal, position);
            if (date != null && position.getIndex() == normal.length()) {
                return date;
            }
        }
        return null;
    }

    static String string(JsonObject object, String... names) {
        for (String name : names) {
            JsonElement value = object.get(name);
            if (value != null && !value.isJsonNull()) {
                return value.isJsonPrimitive() ? value.getAsString() : value.toString();
            }
        }
        return null;
    }
}
