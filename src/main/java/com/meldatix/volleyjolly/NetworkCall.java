/*
 * Turns a DataInObject into a Volley POST and adds it to the shared queue from
 * VollyJollyController. JSON calls use Volley's JsonObjectRequest. Uploads use the nested
 * MultipartRequest, which builds the whole multipart body in memory in getBody and decodes the
 * reply as text. Each outcome reaches the listener's onResponse or its onErrorResponse.
 */
package com.meldatix.volleyjolly;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.Map;

/**
 * Sends a DataInObject through the app's Volley queue and reports to the listener on the main thread.
 */
public class NetworkCall {

    public NetworkCall(Context context) {
    }

    /**
     * POSTs the object's JSON to its URL; the answer is read as a JSON object.
     */
    public void jsonObjectPostRequest(DataInObject dataInObject, final TaskListener listener) {
        // Volley serializes the JSONObject as the request body; a null object sends no body.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, dataInObject.getUrl(),
                dataInObject.getJsonObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });
        VollyJollyController.getInstance().getRequestQueue().add(request);
    }

    /**
     * POSTs the object's fields and file as multipart/form-data; the answer is read as text.
     */
    public void multipartUpload(DataInObject dataInObject, StringListener listener) {
        // The request carries the listener itself; success and error are routed from inside
        // MultipartRequest.
        VollyJollyController.getInstance().getRequestQueue().add(new MultipartRequest(dataInObject, listener));
    }

    /**
     * Multipart POST whose body is written out by hand: one text part for each param, then the
     * file part, then the closing delimiter.
     */
    private static class MultipartRequest extends Request<String> {

        /**
         * Fixed when the request is created, so getBodyContentType and getBody use the same value;
         * created at millisecond 42, it would be "----VollyJolly42".
         */
        private final String boundary = "----VollyJolly" + System.currentTimeMillis();
        private final DataInObject data;
        private final StringListener listener;

        MultipartRequest(DataInObject data, final StringListener listener) {
            // The error listener is handed to Request so Volley's own error delivery calls it;
            // successes arrive through deliverResponse.
            super(Method.POST, data.getUrl(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onErrorResponse(error);
                }
            });
            this.data = data;
            this.listener = listener;
        }

        @Override
        public String getBodyContentType() {
            return "multipart/form-data; boundary=" + boundary;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Null params means no text parts; the body then starts with the file part.
                if (data.getParams() != null) {
                    for (Map.Entry<String, String> e : data.getParams().entrySet()) {
                        // Each field becomes one part: delimiter line, disposition naming the
                        // field, a text/plain UTF-8 type, a blank line, then the value and CRLF.
                        // HashMap gives no fixed order, so the parts may come in any order.
                        write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                                + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + e.getValue() + "\r\n");
                    }
                }
                if (!data.getFile().isFile()) {
                    // Not a file on the device (My Business's stored image, a URL, when no new one
                    // was picked): the fields go alone and the server keeps the image it has.
                    write(out, "--" + boundary + "--\r\n");
                    return out.toByteArray();
                }
                // The type is guessed from the file extension, so "photo.jpg" gives "image/jpeg";
                // an unknown extension gives null and the part is sent as
                // application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(data.getFile().getName());
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + data.getFileFieldName()
                        + "\"; filename=\"" + data.getFile().getName() + "\"\r\nContent-Type: "
                        + (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
                // File bytes are copied raw after the part headers; the stream is closed in
                // finally even when a read fails.
                InputStream in = new FileInputStream(data.getFile());
                try {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end and may return fewer bytes than the buffer holds,
                    // so only the first n bytes are written each time.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The leading CRLF ends the file data, and the trailing "--" marks the last part.
                write(out, "\r\n--" + boundary + "--\r\n");
            } catch (IOException e) {
                // AuthFailureError is the VolleyError that getBody is allowed to throw, so a read
                // failure ends the request through the error listener.
                throw new AuthFailureError("cannot read " + data.getFile(), e);
            }
            return out.toByteArray();
        }

        private static void write(ByteArrayOutputStream out, String text) throws IOException {
            // All headers and field values are UTF-8 encoded, matching the charset declared in the
            // text parts.
            out.write(text.getBytes("UTF-8"));
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            String text;
            try {
                // The charset comes from the response Content-Type, with UTF-8 when none is given;
                // "text/plain; charset=ISO-8859-1" is decoded as Latin-1.
                text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // A charset name Java does not support falls back to the platform default charset.
                text = new String(response.data);
            }
            // Volley expects a cache entry with a success; the shared queue's NoCache stores
            // nothing.
            return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(String response) {
            // Volley calls this on the main thread, and only for successes.
            listener.onResponse(response);
        }
    }
}
