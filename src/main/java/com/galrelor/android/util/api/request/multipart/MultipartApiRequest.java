/*
 * Builds a multipart/form-data body from three parallel arrays: entry i of partNames, fileNames
 * and data makes up one part, and each part is labelled application/octet-stream. The random
 * boundary is fixed once per request, so getBodyContentType and getBody always agree on it, and
 * getBody rebuilds the whole body on each call.
 */
package com.galrelor.android.util.api.request.multipart;

import com.android.volley.Response;
import com.galrelor.android.util.api.request.ApiJsonRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * A multipart/form-data upload: one file part per name, file name and data.
 */
public class MultipartApiRequest<T> extends ApiJsonRequest<T> {

    private final String boundary = "----" + UUID.randomUUID();
    private final String[] partNames;
    private final String[] fileNames;
    private final byte[][] data;

    public MultipartApiRequest(int method, String url, Class<T> responseType, Map<String, String> headers,
                               Response.Listener<T> listener, Response.ErrorListener errorListener,
                               String[] partNames, String[] fileNames, byte[][] data) {
        super(method, url, responseType, headers, listener, errorListener);
        this.partNames = partNames;
        this.fileNames = fileNames;
        this.data = data;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The loop runs over partNames, so fileNames and data need at least as many entries; a
            // shorter array throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < partNames.length; i++) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + partNames[i]
                        + "\"; filename=\"" + fileNames[i] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.write(data[i]);
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing delimiter puts two dashes after the boundary, which marks the end of the
            // multipart body.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
