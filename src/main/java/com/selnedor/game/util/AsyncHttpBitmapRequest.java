/*
 * Fetches one image URL on a background thread and decodes it. The bitmap or a failure then goes
 * to the listener together with the request code the caller chose, so one listener can tell
 * several downloads apart. Every error becomes a null bitmap, and onPostExecute turns that into
 * onRequestFailed.
 */
package com.selnedor.game.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a bitmap over HTTP and decodes it off the UI thread, then reports to its listener on
 * the UI thread.
 */
public class AsyncHttpBitmapRequest extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = AsyncHttpBitmapRequest.class.getName();

    /**
     * Both methods are called on the UI thread, from onPostExecute.
     */
    public interface Listener {
        void onRequestSucceeded(int request_code, Bitmap response);

        void onRequestFailed(int request_code);
    }

    /**
     * Passed back unchanged so the listener can match each result to its request.
     */
    private final int m_request_code;
    private final Listener m_listener;

    public AsyncHttpBitmapRequest(int request_code, Listener listener) {
        m_request_code = request_code;
        m_listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used; any further ones are ignored.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try (InputStream stream = connection.getInputStream()) {
                // A status of 400 or above makes getInputStream throw, so such a response ends up
                // in the catch. Data that is not an image decodes to null.
                return BitmapFactory.decodeStream(stream);
            }
        }
        catch (Throwable inner_ex) {
            Log.e(TAG, "Can't download " + urls[0] + ": " + inner_ex);
            return null;
        }
        finally {
            // connection stays null when the URL is malformed or openConnection throws, so there
            // is nothing to disconnect.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A bitmap that can't be downloaded or decoded reports as failed.
        if (bitmap != null)
            m_listener.onRequestSucceeded(m_request_code, bitmap);
        else
            m_listener.onRequestFailed(m_request_code);
    }
}
