/* Stand-in for the studio's servers (test code): a file a client gave the studio (a signed waiver or contract). */
package com.weldaza.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * A file a client gave the studio (a part of a multipart/form-data upload, or a signature sent with
 * a contract), kept with the site and the client it was given for.
 */
public final class UploadedFile {

    public final int siteId;
    public final String clientId;
    public final String fileName;
    private final byte[] data;

    private UploadedFile(int siteId, String clientId, String fileName, byte[] data) {
        this.siteId = siteId;
        this.clientId = clientId;
        this.fileName = fileName;
        this.data = data;
    }

    /** The file's content as uploaded. */
    public byte[] getData() {
        return data.clone();
    }

    /**
     * A file sent as Base64 text (such as a signature in a JSON body); 400 when it is not Base64.
     */
    static UploadedFile fromBase64(int siteId, String clientId, String fileName, String base64) {
        try {
            return new UploadedFile(siteId, clientId, fileName, Base64.getDecoder().decode(base64));
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, Json.message(fileName + " is not Base64."));
        }
    }

    /**
     * The file of the named part of the call's multipart body; 400 when the call is no multipart
     * upload or has no such part with a file.
     */
    static UploadedFile fromMultipart(Call call, String partName, int siteId, String clientId) {
        String type = call.header("Content-Type");
        int boundaryAt = type == null ? -1 : type.indexOf("boundary=");
        if (boundaryAt < 0 || !type.startsWith("multipart/form-data")) {
            throw badUpload(partName);
        }
        byte[] delimiter = ("--" + type.substring(boundaryAt + 9).replace("\"", "").trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.bytes;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headersStart = at + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) {
                break;
            }
            int next = indexOf(body, delimiter, headersEnd);
            if (next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String fileName = attribute(headers, "filename");
            if (partName.equals(attribute(headers, "name")) && fileName != null) {
                // the part's content ends with the CRLF before the next delimiter
                byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                return new UploadedFile(siteId, clientId, fileName, data);
            }
            at = next;
        }
        throw badUpload(partName);
    }

    private static HttpError badUpload(String partName) {
        return new HttpError(400, Json.message("Expected a multipart upload with a file part named " + partName + "."));
    }

    /** The quoted value of a Content-Disposition attribute, e.g. name="Data"; null without it. */
    private static String attribute(String headers, String name) {
        String key = "; " + name + "=\"";
        int at = headers.indexOf(key);
        return at < 0 ? null : headers.substring(at + key.length(), headers.indexOf('"', at + key.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
