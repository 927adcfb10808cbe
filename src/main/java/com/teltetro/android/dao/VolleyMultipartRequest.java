/*
 * Sends named binary parts as one multipart/form-data body and hands back the raw response.
 * Subclasses supply the parts by overriding getByteData. getBody frames each part between boundary
 * lines built from the Dao constants, and getBodyContentType announces the same boundary. On an
 * error, parseNetworkError turns the server's body text into the error message.
 */
package com.teltetro.android.dao;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A multipart/form-data request whose parts come from getByteData(). The raw NetworkResponse is
 * delivered, so the listener can check the status code.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * The content of one part: its file name, bytes and MIME type.
     */
    public static class DataPart {
        /**
         * Read directly by getBody of the outer class, so they need no getters.
         */
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }

    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The parts to send, by part name. None by default.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        // Must name the same Dao.BOUNDARY that getBody writes between parts, or the server cannot
        // split the body.
        return "multipart/form-data;boundary=" + Dao.BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Map<String, DataPart> data = getByteData();
        // With no parts the body holds only the closing boundary line.
        if (data != null) {
            // Parts are written in the map's iteration order.
            for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                DataPart part = entry.getValue();
                // Per part: a boundary line, the disposition and type headers, an empty line, then
                // the raw bytes and an end of line.
                write(bos, Dao.TWOHYPHENS + Dao.BOUNDARY + Dao.ENDOFLINE
                        + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.fileName + "\"" + Dao.ENDOFLINE
                        + "Content-Type: " + part.type + Dao.ENDOFLINE
                        + Dao.ENDOFLINE);
                bos.write(part.content, 0, part.content.length);
                write(bos, Dao.ENDOFLINE);
            }
        }
        // The last delimiter carries Dao.TWOHYPHENS after the boundary as well as before it, which
        // ends the body.
        write(bos, Dao.TWOHYPHENS + Dao.BOUNDARY + Dao.TWOHYPHENS + Dao.ENDOFLINE);
        return bos.toByteArray();
    }

    private static void write(ByteArrayOutputStream bos, String text) {
        // Headers and delimiters are encoded as UTF-8; the part bytes go in as given.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        bos.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The cache entry comes from the response headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * The server's reason (e.g. "403-Mail domain not allowed") becomes the error's message, which
     * RegisterActivity reads; the response stays attached.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        // Without a response or body there is no reason text, and the original error passes
        // through unchanged.
        if (error.networkResponse == null || error.networkResponse.data == null)
            return error;
        final String reason = new String(error.networkResponse.data, StandardCharsets.UTF_8);
        return new VolleyError(error.networkResponse) {
            @Override
            public String getMessage() {
                return reason;
            }
        };
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
