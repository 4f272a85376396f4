/*
 * Handles a GET response whose body is gzip-compressed. The body is inflated in 8 KB chunks into
 * an in-memory buffer and decoded. The text goes to the success listener with a cache entry built
 * from the response headers. Any IOException from inflating or decoding goes to the error listener
 * as a ParseError instead, so a bad body never reaches the success listener.
 */
package utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * A StringRequest for gzip compressed bodies: the body is gunzipped and read as UTF-8.
 */
public class GZipRequest extends StringRequest {

    public GZipRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // A body without a gzip header makes this constructor throw, and an empty body fails
            // the same way; both end in the catch below.
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(response.data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                // Closing in finally releases the inflater even when a read fails partway.
                in.close();
            }
            return Response.success(out.toString("UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }
}
