/* Stand-in for the studio's servers (test code): one HTTP call as the services see it. */
package com.weldaza.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.Headers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the stand-in server: method, the path below the service's prefix split into
 * segments, the query parameters, the headers and the body.
 */
final class Call {

    final String method;
    final String path;
    final String[] segments;
    final Map<String, String> query;
    final Headers headers;
    final String body;
    /** The body as sent, for binary (multipart) uploads. */
    final byte[] bytes;

    Call(String method, String path, String rawQuery, Headers headers, byte[] bytes) {
        this.method = method;
        this.path = path;
        this.segments = path.isEmpty() ? new String[0] : path.split("/");
        this.query = parseQuery(rawQuery);
        this.headers = headers;
        this.bytes = bytes == null ? new byte[0] : bytes;
        this.body = new String(this.bytes, StandardCharsets.UTF_8);
    }

    String header(String name) {
        return headers.getFirst(name);
    }

    /** The access token of an "Authorization: Bearer ..." header, or null. */
    String bearer() {
        String value = header("Authorization");
        if (value == null || !value.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return value.substring(7).trim();
    }

    boolean is(String method, int segmentCount) {
        return this.method.equalsIgnoreCase(method) && segments.length == segmentCount;
    }

    String segment(int index) {
        return index < segments.length ? segments[index] : null;
    }

    /** The body as a JSON object; an empty body or JSON null gives an empty object. */
    JsonObject json() {
        JsonElement element = jsonElement();
        if (element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        if (element.isJsonNull()) {
            return new JsonObject();
        }
        throw new HttpError(400, Json.message("The request body must be a JSON object."));
    }

    JsonElement jsonElement() {
        if (body.trim().isEmpty()) {
            return JsonNull.INSTANCE;
        }
        try {
            return new JsonParser().parse(body);
        } catch (JsonSyntaxException e) {
            throw new HttpError(400, Json.message("The request body is not valid JSON."));
        }
    }

    int intQuery(String name, int fallback) {
        String value = query.get(name);
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new HttpError(400, Json.message("Bad value for " + name + "."));
        }
    }

    static int parseId(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new HttpError(404, Json.message("Not found."));
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> out = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return out;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(name), decode(value));
        }
        return out;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
