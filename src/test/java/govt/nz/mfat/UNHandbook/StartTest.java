package govt.nz.mfat.UNHandbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import govt.nz.mfat.UNHandbook.data.DataManager;
import govt.nz.mfat.UNHandbook.data.PackageOneDownloader;
import govt.nz.mfat.UNHandbook.ui.ForewordActivity;
import govt.nz.mfat.UNHandbook.ui.MainActivity;
import govt.nz.mfat.UNHandbook.ui.UnhbRetryDialogFragment;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StandInServer;

/** The launcher's first-run notice, the downloads, the update check and the retry path. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private File mContent;
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        mContent = StandIn.copyContent();
        mServer = StandIn.server(mContent);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static Intent nextStarted(Activity activity) {
        return StandIn.waitFor(() -> shadowOf(activity).getNextStartedActivity());
    }

    /** Starts from the launcher and accepts the first-run notice. */
    private static Activity launchAndAcceptNotice() throws Exception {
        Activity splash = StandIn.launcher().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return splash;
    }

    /** Starts from the launcher and, on a first run, accepts the notice; gives the next screen. */
    private static Intent start(boolean firstRun) throws Exception {
        return nextStarted(firstRun ? launchAndAcceptNotice() : StandIn.launcher().get());
    }

    private static android.app.AlertDialog waitForDialog(String title) {
        return StandIn.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof android.app.AlertDialog && dialog.isShowing()
                    && title.equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getTitle()))
                    ? (android.app.AlertDialog) dialog : null;
        });
    }

    /** Changes a content file, starts again and answers the update dialog with this button. */
    private Intent restartAfterChange(String file, String from, String to, int button) throws Exception {
        File changed = new File(mContent, file);
        Files.writeString(changed.toPath(), Files.readString(changed.toPath()).replace(from, to));
        Activity splash = StandIn.launcher().get();
        waitForDialog("New content available.").getButton(button).performClick();
        return nextStarted(splash);
    }

    @Test
    public void launcherShowsTheFirstRunNotice() throws Exception {
        StandIn.launcher();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.covid_dialog_title),
                ((TextView) notice.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void firstStartDownloadsBothPackagesAndTheCoverThenShowsTheForeword() throws Exception {
        Activity splash = launchAndAcceptNotice();
        assertEquals(ForewordActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals(64, StandIn.waitFor(() -> ((ImageView) splash.findViewById(R.id.newCoverImage)).getDrawable()).getIntrinsicWidth());

        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(files, "foreword.html").isFile());
        assertTrue(new File(files, "charter.pdf").isFile());
        assertTrue(new File(files, "all.json").isFile());
        UNHandbookOpenHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), UNHandbookOpenHelper.class);
        assertEquals(5, helper.getPageDao().countOf());
        OpenHelperManager.releaseHelper();
        assertNotNull(DataManager.INSTANCE.getFirstPackageEtag());
        assertNotNull(DataManager.INSTANCE.getSecondPackageEtag());
        assertEquals("2026", android.preference.PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).getString("pref_year_value", null));
    }

    @Test
    public void laterStartWithTheSameContentGoesStraightOn() throws Exception {
        start(true);
        String etag = DataManager.INSTANCE.getFirstPackageEtag();
        Intent next = start(false);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(etag, DataManager.INSTANCE.getFirstPackageEtag());
    }

    @Test
    public void changedPagesAskAndYesDownloadsThem() throws Exception {
        start(true);
        String etag = DataManager.INSTANCE.getFirstPackageEtag();
        Intent next = restartAfterChange("all.json", "Regular budget", "Regular budget 2027", DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotEquals(etag, DataManager.INSTANCE.getFirstPackageEtag());
        UNHandbookOpenHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), UNHandbookOpenHelper.class);
        assertEquals("Regular budget 2027", helper.getPageDao().queryForId(5).getPageTitle());
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void changedFilesAskAndNoGoesOn() throws Exception {
        start(true);
        String etag = DataManager.INSTANCE.getSecondPackageEtag();
        Intent next = restartAfterChange("data/budget.json", "Peacekeeping scales", "Peacekeeping scales 2027", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(etag, DataManager.INSTANCE.getSecondPackageEtag());
    }

    @Test
    public void changedFilesAskAndYesDownloadsThem() throws Exception {
        start(true);
        String etag = DataManager.INSTANCE.getSecondPackageEtag();
        Intent next = restartAfterChange("data/budget.json", "Peacekeeping scales", "Peacekeeping scales 2027", DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotEquals(etag, DataManager.INSTANCE.getSecondPackageEtag());
        assertTrue(UNHandbookApplication.readFile(RuntimeEnvironment.getApplication(), "budget.json").contains("Peacekeeping scales 2027"));
    }

    @Test
    public void failedDownloadAsksToRetryAndExitLeavesTheRetryLabel() throws Exception {
        mServer.stop();
        Activity splash = launchAndAcceptNotice();

        waitForDialog("Could not download data.").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        View retry = splash.findViewById(R.id.tv_retry);
        StandIn.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        retry.performClick();

        mServer = StandIn.server(mContent);
        waitForDialog("Could not download data.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ForewordActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals(View.GONE, retry.getVisibility());

        // The shared dialog, once dismissed, keeps no hold on the splash screen.
        Field listener = UnhbRetryDialogFragment.class.getDeclaredField("mRetryDialogListener");
        listener.setAccessible(true);
        assertNull(listener.get(UnhbRetryDialogFragment.getInstance()));
    }

    @Test
    public void aPackageThatIsNotAZipFails() {
        AtomicReference<Exception> failure = new AtomicReference<>();
        new PackageOneDownloader(new OkHttpClient()).downloadPackage("https://content.example/live/year.json",
                () -> { throw new AssertionError("no zip"); }, e -> { failure.set(e); return null; });
        assertTrue(StandIn.waitFor(failure::get).getMessage().contains("wrong type"));
        assertEquals(null, DataManager.INSTANCE.getFirstPackageEtag());
    }
}
