/*
 * Shows one web page whose address arrives in the launching intent under the URL key, and keeps
 * that address across recreation through the saved-state bundle. Back and the Up button both close
 * the screen, with a slide-out-to-bottom transition when the application allows animations.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.UNHandbookApplication;

public class WebviewActivity extends BaseActivity {

    private WebView mWebView;
    private String mURL;
    /**
     * Used as the key for both the intent extra and the saved-state entry.
     */
    public static final String URL = "URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        setTitle("UN Handbook");

        mWebView = findViewById(R.id.webView1);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        mWebView.setWebViewClient(new WebViewClient());

        if (savedInstanceState != null) {
            mURL = savedInstanceState.getString(URL);
        } else {
            // The launching intent must carry extras containing this key; getExtras() returns null
            // when the intent has none.
            mURL = getIntent().getExtras().getString(URL);

        }
        mWebView.loadUrl(mURL);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        if (mURL != null) {
            savedInstanceState.putString(URL, mURL);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The Back key finishes the activity and still passes the event on to super.
            finish();
            if (UNHandbookApplication.allowAnimations()) {
                // Calling overridePendingTransition right after finish replaces the default exit
                // transition for this close.
                overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // This activity isn't part of the normal application hierachy
                // so the function of the up button is back.
                finish();
                if (UNHandbookApplication.allowAnimations()) {
                    overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
