/*
 * Builds a GET request for the search service from a base URL, the query and a bodies flag, and
 * hands the raw response body to the listener as text. Turning that JSON into results is left to
 * the listener.
 */
package govt.nz.mfat.UNHandbook;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * Asks the search service for the groups that a query matches. With bodies, each group also
 * lists its matching pages; without, only the group and its count come back.
 */
public class SearchRequest extends Request<String> {

    private final Response.Listener<String> mListener;

    public SearchRequest(String query, boolean bodies, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        // Uri.Builder encodes each parameter and appends it after any query the base URL already
        // has, so the query "human rights" with bodies false goes out as
        // q=human%20rights&bodies=false.
        super(Method.GET, Uri.parse(url).buildUpon()
                .appendQueryParameter("q", query)
                .appendQueryParameter("bodies", String.valueOf(bodies))
                .build().toString(), errorListener);
        mListener = listener;
    }

    public SearchRequest(String query, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        this(query, true, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the Content-Type header and falls back to UTF-8
            // when the header names none; the cache entry is built from the response headers.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
