/*
 * Shows the launch screen while deciding whether two content packages need downloading, then opens
 * the foreword or main screen. After a one-time notice dialog it starts two chains in parallel.
 * One checks the hosted year value, may clear the image caches, and fades a fresh cover image in
 * over the default one. The other compares stored ETags with HEAD responses, first for the first
 * package and then for the second. mDontDownloadFirstPackage and mDontDownloadSecondPackage record
 * which packages are current; downloads run first-then-second through mReceiver, which ends in
 * launchNext. Failures raise the retry dialog and changed content raises the update dialog, and
 * both call back here to resume through downloadAPackage or launchNext.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.data.DataManager;
import govt.nz.mfat.UNHandbook.data.PackageOneDownloader;
import govt.nz.mfat.UNHandbook.data.PackageTwoDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both dialog listener interfaces are implemented because each dialog fragment casts its hosting
 * activity to its listener in onCreateDialog; dropping either one would make that cast throw.
 */
public class SplashActivity extends FragmentActivity implements UnhbUpdateDialogFragment.UpdateDialogListener, UnhbRetryDialogFragment.RetryDialogListener {

    /**
     * Stored in this activity's own preferences (getPreferences), not the default shared
     * preferences that hold the year value; only the presence of the key matters, not its boolean
     * value.
     */
    private static final String PREFS_SEEN_COVID = "PREFS_COVID_ALERT_SEEN";
    private static final String TAG = SplashActivity.class.getSimpleName();
    private static final String UPDATE_DIALOG = "UpdateDialog";
    private static final String RETRY_DIALOG = "RetryDialog";

    /**
     * Shared instances from the static getInstance methods, so the same fragment objects outlive
     * this activity; onDestroy dismisses them if they are still added.
     */
    UnhbUpdateDialogFragment mUpdateDialogFragment;
    UnhbRetryDialogFragment mRetryDialogFragment;
    private BroadcastReceiver mReceiver;
    private ImageView mNewCoverImage;
    private ImageView mDefaultLaunchImage;
    /**
     * For both flags, true means the package is current or was downloaded in this run, and false
     * means it still needs downloading; onCreate sets both to true, and they are cleared only when
     * a package is missing or found changed.
     */
    private boolean mDontDownloadFirstPackage;
    private boolean mDontDownloadSecondPackage;
    /**
     * Made visible when the user picks Exit on the retry dialog, so that the download can be
     * retried later from the splash screen.
     */
    private TextView tvRetry;


    /**
     * The loader is initialised before CheckYearJSON runs because loadLaunchScreen calls
     * ImageLoader.getInstance() for cache clearing and loading, which needs an initialised
     * instance.
     */
    private void showLaunchScreen() {

        // Initialise the Universal Image Loader if it has not been already initialised.
        if (!ImageLoader.getInstance().isInited()) {
            initImageLoader();
        }

        // Check if the hosted year value has changed and if so reload the new image assets
        CheckYearJSON checkYearJson = new CheckYearJSON();
        // Runs off the main thread; its onPostExecute hands the fetched year, or the fallback, to
        // loadLaunchScreen.
        checkYearJson.execute("2014");
    }


    /**
     * Runs on the main thread from CheckYearJSON.onPostExecute and compares case-insensitively.
     * Example: stored 2014 and fetched 2015 differ, so both caches are cleared and 2015 is stored,
     * which forces the cover image to be fetched again instead of served from cache. Fetched 2015
     * against stored 2015 keeps the cache.
     */
    private void loadLaunchScreen(String yearVal) {
        // Check if the year value has changed. If it has clear the asset cache to allow the new
        // assets to be loaded.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String currentYear = sharedPref.getString("pref_year_value", "2014");

        if (!yearVal.equalsIgnoreCase(currentYear)) {
            Log.d("Final", "Year does not match. Clear cache and reload");
            ImageLoader.getInstance().clearDiskCache();
            ImageLoader.getInstance().clearMemoryCache();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("pref_year_value", yearVal);
            editor.commit();
        }

        // Load the latest launch screen image.
        String urlBase = "https://content.example/live/";
        // Only a completed load changes the screen: the bitmap goes into mNewCoverImage and the
        // default image fades out on top of it. On failure or cancel nothing happens, so the
        // default launch image stays in place.
        ImageLoader.getInstance().loadImage(urlBase + "cover%402x.png",
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mNewCoverImage.setImageBitmap(loadedImage);
                        dismissSplashScreen(mDefaultLaunchImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
    }


    private void fetchFirstPackage() {

        // Check if the first package data exists, if it does check whether it has been updated
        // else download first package data.
        String firstPackageExistingEtag = DataManager.INSTANCE.getFirstPackageEtag();
        // A stored ETag means the package was downloaded before; null means it never was.
        if (firstPackageExistingEtag != null) {
            Log.d(TAG, "First Package Exists. Check if updated");
            CheckFirstPackageUpdated checkFirstPackageUpdated = new CheckFirstPackageUpdated();
            // Its onPostExecute records the result and then calls fetchSecondPackage, so the
            // second check starts only after the first finishes.
            checkFirstPackageUpdated.execute(firstPackageExistingEtag);

        } else {
            Log.d(TAG, "First Package Does Not Exist. Download");
            // Both flags are cleared so that a retry after a failed download starts again from the
            // first package; the second package follows without a separate check, because
            // mReceiver always downloads it after the first completes.
            mDontDownloadFirstPackage = false;
            mDontDownloadSecondPackage = false;
            downloadFirstPackage();
        }
    }


    /**
     * Reached only from CheckFirstPackageUpdated.onPostExecute, so this runs only when the first
     * package was already stored.
     */
    private void fetchSecondPackage() {

        // Check if the Second Package data exists, if it does check whether it has been updated
        // else download second package data.
        String secondPackageExistingEtag = DataManager.INSTANCE.getSecondPackageEtag();
        if (secondPackageExistingEtag != null) {
            Log.d(TAG, "Second Package Exists. Check if updated");
            CheckSecondPackageUpdated checkSecondPackageUpdated = new CheckSecondPackageUpdated();
            checkSecondPackageUpdated.execute(secondPackageExistingEtag);
        } else {
            Log.d(TAG, "Second Package Does Not Exist. Download");
            mDontDownloadSecondPackage = false;
            // A missing second package is downloaded without asking the user; on success mReceiver
            // calls launchNext.
            downloadSecondPackage();
        }

    }

    /**
     * On success the callback hands a built DOWNLOAD_FINISHED intent straight to
     * mReceiver.onReceive instead of broadcasting it, so one handler drives the chain. The failure
     * callback leaves both flags unchanged, so Retry in the dialog makes downloadAPackage pick
     * this package again.
     */
    private void downloadFirstPackage() {

        DataManager.INSTANCE.downloadPackageOne(
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        Intent packageIntent = new Intent();
                        packageIntent.setAction(PackageOneDownloader.DOWNLOAD_FINISHED);
                        mReceiver.onReceive(SplashActivity.this, packageIntent);
                        return Unit.INSTANCE;
                    }
                },
                new Function1<Exception, Unit>() {
                    @Override
                    public Unit invoke(Exception exception) {
                        exception.printStackTrace();
                        showRetryDialog();
                        return null;
                    }
                });

    }


    /**
     * Follows the same pattern as downloadFirstPackage; the finished intent makes mReceiver set
     * the second flag and call launchNext.
     */
    private void downloadSecondPackage() {

        DataManager.INSTANCE.downloadPackageTwo(
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        Intent packageIntent = new Intent();
                        packageIntent.setAction(PackageTwoDownloader.DOWNLOAD_FINISHED);
                        mReceiver.onReceive(SplashActivity.this, packageIntent);
                        return Unit.INSTANCE;
                    }
                },
                new Function1<Exception, Unit>() {
                    @Override
                    public Unit invoke(Exception exception) {
                        exception.printStackTrace();
                        showRetryDialog();
                        return null;
                    }
                });
    }

    private void launchNext() {

        // Get the year value
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the year written by loadLaunchScreen, or an empty string if none has been stored
        // yet.
        String year = sharedPref.getString("pref_year_value", "");

        // The foreword flag for this year is set before ForewordActivity opens; otherwise
        // MainActivity opens. finish removes the splash so that Back does not return to it.
        if (!DataManager.INSTANCE.hasSeenForeword(year)) {
            DataManager.INSTANCE.setForewordFlag(year);
            startActivity(new Intent().setClass(this, ForewordActivity.class));
        } else {
            startActivity(new Intent().setClass(this, MainActivity.class));
        }
        finish();
    }

    public void dismissSplashScreen(final View view) {

        // Fades from opaque to transparent over 300 ms after a 1000 ms delay, so the fade ends 1.3
        // s after the call.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setStartOffset(1000);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without fillAfter the view would snap back to full alpha when the animation
                // ends, so hiding it here keeps it gone.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.setAnimation(alphaAnimation);
        view.startAnimation(alphaAnimation);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        mUpdateDialogFragment = UnhbUpdateDialogFragment.getInstance();
        mRetryDialogFragment = UnhbRetryDialogFragment.getInstance();

        tvRetry = findViewById(R.id.tv_retry);
        // Reopens the retry dialog and hides the link until the next Exit.
        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRetryDialogFragment != null) {
                    mRetryDialogFragment.show(getSupportFragmentManager(), RETRY_DIALOG);
                }
                tvRetry.setVisibility(View.GONE);
            }
        });

        // These boolean values are used if the app needs to download the package when returning
        // from a fail dialog and only the second package needs to be done. Otherwise it would
        // download the first package until it is successful before it then attempts the second.
        mDontDownloadSecondPackage = true;
        // Starting as true means a dialog-driven downloadAPackage does nothing until a check or a
        // missing package clears a flag.
        mDontDownloadFirstPackage = true;

        mDefaultLaunchImage = findViewById(R.id.defaultLaunchScreen);
        mNewCoverImage = findViewById(R.id.newCoverImage);

        // Handles both the intents built by the download callbacks and any local broadcasts that
        // match the filter below. A finished first package always starts the second download, even
        // when the second package was found current.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(PackageOneDownloader.DOWNLOAD_FINISHED)) {
                    mDontDownloadFirstPackage = true;

                    // Start downloading the second package
                    downloadSecondPackage();

                } else if (intent.getAction().equals(PackageOneDownloader.DOWNLOAD_FAILED)) {
                    showRetryDialog();
                } else if (intent.getAction().equals(PackageTwoDownloader.DOWNLOAD_FINISHED)) {
                    // Start main activity
                    mDontDownloadSecondPackage = true;
                    launchNext();

                } else if (intent.getAction().equals(PackageTwoDownloader.DOWNLOAD_FAILED)) {
                    showRetryDialog();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PackageOneDownloader.DOWNLOAD_FINISHED);
        intentFilter.addAction(PackageOneDownloader.DOWNLOAD_FAILED);
        intentFilter.addAction(PackageTwoDownloader.DOWNLOAD_FINISHED);
        intentFilter.addAction(PackageTwoDownloader.DOWNLOAD_FAILED);

        // Registration happens before showCovidDialogOrContinue starts the package chain, so
        // mReceiver is set by the time a download callback calls it.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mReceiver, intentFilter);

        showCovidDialogOrContinue();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The static dialog fragments are dismissed here so that a shared instance is not left added
     * to the fragment manager of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mReceiver);

        if ((mRetryDialogFragment != null) && (mRetryDialogFragment.isAdded())) {
            mRetryDialogFragment.dismiss();
        }

        if ((mUpdateDialogFragment!= null) && (mUpdateDialogFragment.isAdded())) {
            mUpdateDialogFragment.dismiss();
        }
    }

    /**
     * The tag lookup prevents showing the shared fragment while it is already in the fragment
     * manager, because one fragment instance can't be added twice.
     */
    public void showUpdateDialog() {
        // Only show the dialog if it has not already been added to the fragment manager.
        if (mUpdateDialogFragment != null && (getSupportFragmentManager().findFragmentByTag(UPDATE_DIALOG) == null)) {
            mUpdateDialogFragment.show(getSupportFragmentManager(), UPDATE_DIALOG);
        }
    }

    /**
     * The same guard as showUpdateDialog, so repeated failure reports show only one retry dialog.
     */
    public void showRetryDialog() {
        if ((mRetryDialogFragment != null) && (getSupportFragmentManager().findFragmentByTag(RETRY_DIALOG) == null)) {
            mRetryDialogFragment.show(getSupportFragmentManager(), RETRY_DIALOG);
        }
    }

    /**
     * The key is written before the dialog is shown, so the notice appears only once even if it is
     * never dismissed. Both paths call fetchFirstPackage and showLaunchScreen back to back, so the
     * package checks and the cover loading run at the same time.
     */
    public void showCovidDialogOrContinue() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs.contains(PREFS_SEEN_COVID)) {
            fetchFirstPackage();
            showLaunchScreen();
        } else {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(PREFS_SEEN_COVID, true);
            prefsEditor.apply();

            showCovidDialog();
        }
    }

    /**
     * The OK button has no handler of its own; dismissal by OK, Back or any other means resumes
     * startup through the dismiss listener. Html.fromHtml renders the markup in the string
     * resource.
     */
    private void showCovidDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.covid_dialog_title)
                .setMessage(Html.fromHtml(getResources().getString(R.string.covid_dialog_body)))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        fetchFirstPackage();
                        showLaunchScreen();
                    }
                })
                .show();
    }


    /**
     * RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving bitmap memory at the
     * cost of transparency; three threads load images at once.
     */
    public void initImageLoader() {

        if (!ImageLoader.getInstance().isInited()) {

            // Create default options which will be used for every image load
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            // This configuration tuning is custom.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .threadPoolSize(3)
                    .defaultDisplayImageOptions(defaultOptions)
                    .build();

            ImageLoader.getInstance().init(config);
        }
    }


    /**
     * Starts at most one package, with the first taking priority. Example: first current (true)
     * and second changed (false), so only the second downloads and its completion calls
     * launchNext. With both false only the first starts here and mReceiver starts the second; with
     * both true nothing starts.
     */
    private void downloadAPackage() {
        if (!mDontDownloadFirstPackage) {
            downloadFirstPackage();
        }  else if (!mDontDownloadSecondPackage) {
            downloadSecondPackage();
        }
    }

    @Override
    public void retryPositiveClicked() {
        mRetryDialogFragment.dismiss();
        downloadAPackage();
    }

    @Override
    public void retryNegativeClicked() {
        mRetryDialogFragment.dismiss();
        // Exit only closes the dialog and shows the retry link; the activity stays open on the
        // splash screen.
        tvRetry.setVisibility(View.VISIBLE);
    }

    @Override
    public void updatePositiveClicked() {
        mUpdateDialogFragment.dismiss();
        downloadAPackage();
    }

    @Override
    public void updateNegativeClicked() {
        mUpdateDialogFragment.dismiss();
        // No skips downloading and continues with whatever content is already stored.
        launchNext();
    }

    /**
     * Sends a HEAD request and returns true only when the server's ETag equals the stored one in
     * params[0]. A missing header or any I/O error gives false, which the rest of the chain treats
     * as changed content.
     */
    private class CheckFirstPackageUpdated extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            HttpURLConnection connection;

            try {
                URL packageUrl = new URL("https://content.example/live/documents.zip");
                connection = (HttpURLConnection) packageUrl.openConnection();
                connection.setRequestMethod("HEAD");

                String newEtag = connection.getHeaderField("Etag");

                if (newEtag != null) {
                    result = newEtag.equals(params[0]);
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "Malformed URL exception.", e);
            } catch (IOException e) {
                Log.e(TAG, "Input/Output exception.", e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Log.d(TAG, "First Package is up to date.");
            } else {
                Log.d(TAG, "There is new content available for the First Package.");
            }
            // True keeps the first package out of downloadAPackage; false marks it for download if
            // the user accepts the update dialog.
            mDontDownloadFirstPackage = result;
            fetchSecondPackage();
        }
    }


    /**
     * Fetches a JSON object and reads its year string. A network error, bad JSON or a missing key
     * all return the default 2014, which loadLaunchScreen then compares with the stored year.
     */
    private class CheckYearJSON extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String year = "2014";
            OkHttpClient client = new OkHttpClient.Builder().build();
            Request yearRequest = new Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .url("https://content.example/live/year.json")
                    .build();
            try {
                ResponseBody body = client.newCall(yearRequest).execute().body();
                if (body != null) {
                    JSONObject yearObj = new JSONObject(body.string());
                    year = yearObj.getString("year");
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "Malformed URL exception.", e);
            } catch (IOException e) {
                Log.e(TAG, "Input/Output exception.", e);
            } catch (JSONException e) {
                Log.e(TAG, "Input/Output exception.", e);
            }

            return year;
        }

        @Override
        protected void onPostExecute(String year) {
            loadLaunchScreen(year);
        }
    }


    /**
     * Unlike the first check, a response without an ETag counts as up to date and returns true; an
     * I/O error still gives false and so counts as changed.
     */
    private class CheckSecondPackageUpdated extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            Boolean result = false;
            HttpURLConnection connection;

            try {
                URL packageUrl = new URL("https://content.example/live/data.zip");
                connection = (HttpURLConnection) packageUrl.openConnection();
                connection.setRequestMethod("HEAD");

                String newEtag = connection.getHeaderField("Etag");

                if (newEtag != null) {
                    result = newEtag.equals(params[0]);
                } else {
                    return true;    // Just say the package is up to date
                }

            } catch (MalformedURLException e) {
                Log.e(TAG, "Malformed URL exception.", e);


            } catch (IOException e) {
                Log.e(TAG, "Input/Output exception.", e);

            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // As for the first package: a changed second package stays pending for the update
            // dialog, and the app goes straight on only when neither package changed.
            mDontDownloadSecondPackage = result;
            // Example: first true and second true give launchNext with no dialog; first false and
            // second true still show the update dialog, and accepting it downloads only the first
            // package and then the second through mReceiver.
            if (result && mDontDownloadFirstPackage) {
                Log.d(TAG, "Second Package is up to date.");
                launchNext();
            } else {
                Log.d(TAG, "There is new content available for the Second Package.");
                showUpdateDialog();
            }
        }

    }
}
