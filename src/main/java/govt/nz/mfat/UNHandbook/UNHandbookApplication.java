package govt.nz.mfat.UNHandbook;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the application context, the typeface and the one Volley request queue shared by every
 * screen, and reads the files that the second package puts in the files directory.
 */
public class UNHandbookApplication extends Application {

    private static UNHandbookApplication sInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity is created. Every static getter here dereferences it, so they
        // must not be called before the application's onCreate.
        sInstance = this;
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    public static boolean allowAnimations() {
        return true;
    }

    /**
     * The files directory as a base URI for HTML, ending with a separator.
     */
    public static String getFileDirectory() {
        // Uri.fromFile gives no trailing separator. The "/" is added so relative names in HTML
        // resolve inside the directory rather than beside it.
        return Uri.fromFile(sInstance.getFilesDir()).toString() + "/";
    }

    /**
     * The whole of a file of the files directory as UTF-8 text.
     */
    public static String readFile(Context context, String fileName) {
        // fileName is relative to the files directory. try-with-resources closes the stream both
        // on return and on error.
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded only once all are read, so a multi-byte character split across
            // two buffers still decodes whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing or unreadable file reaches the caller as an unchecked exception, so
            // callers need no catch.
            throw new RuntimeException("Could not read " + fileName, e);
        }
    }

    public Typeface getTypeface() {
        return Typeface.DEFAULT;
    }

    public RequestQueue getRequestQueue() {
        // Created on first use and reused after that. This is not synchronized, so it should be
        // called from one thread.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }
}
