package govt.nz.mfat.UNHandbook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;

import govt.nz.mfat.UNHandbook.data.DataManager;
import govt.nz.mfat.UNHandbook.data.LocalDataEntity;
import govt.nz.mfat.UNHandbook.model.Bookmark;
import govt.nz.mfat.UNHandbook.model.PageRow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kotlin.Unit;

import stubs.StandInServer;

/**
 * What the tests and the start command share: the stand-in server on a copy of stubs/content, the
 * app started from its launcher, and waiting for work that the app hands to other threads.
 */
public final class StandIn {

    private StandIn() {
    }

    /** A copy of stubs/content that a test may change. */
    public static File copyContent() throws Exception {
        Path source = new File(System.getProperty("stubs.content")).toPath();
        Path target = Files.createTempDirectory("content");
        try (var paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy);
                }
            }
        }
        return target.toFile();
    }

    public static StandInServer server(File content) throws Exception {
        return StandInServer.start(content);
    }

    /** The activity that the manifest names as MAIN/LAUNCHER, started as the launcher starts it. */
    public static ActivityController<? extends Activity> launcher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, main.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup();
    }

    /** Runs the main looper until the supplier gives something, for at most 30 seconds. */
    public static <T> T waitFor(Supplier<T> what) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
        return null;
    }

    /** Downloads both packages from the stand-in server, as the splash screen does. */
    public static void downloadPackages() {
        AtomicInteger done = new AtomicInteger();
        DataManager.INSTANCE.downloadPackageOne(() -> {
            DataManager.INSTANCE.downloadPackageTwo(() -> { done.set(2); return Unit.INSTANCE; }, StandIn::rethrow);
            return Unit.INSTANCE;
        }, StandIn::rethrow);
        waitFor(() -> done.get() == 2);
    }

    private static Unit rethrow(Exception e) {
        throw new AssertionError(e);
    }

    /** The texts that a view and the views inside it show, one a line. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText().toString().trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Whether the stand-in analytics logged this event with this name. */
    public static boolean logged(String event, String name) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("logEvent " + event + (name == null ? "" : " name=" + name)));
    }

    /**
     * The app keeps its preferences object and database helper in singletons that outlive one
     * test's application; this empties them so that each test starts as a first run.
     */
    public static void reset() throws Exception {
        Field prefs = LocalDataEntity.class.getDeclaredField("mPrefs");
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.get(LocalDataEntity.getInstance())).edit().clear().commit();
        UNHandbookOpenHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), UNHandbookOpenHelper.class);
        TableUtils.clearTable(helper.getConnectionSource(), PageRow.class);
        TableUtils.clearTable(helper.getConnectionSource(), Bookmark.class);
        OpenHelperManager.releaseHelper();
    }
}
