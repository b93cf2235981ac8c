/*
 * Opens PageActivity, NoteActivity and WebviewActivity under Robolectric on pages downloaded in
 * setUp. It checks rendered text and link spans and the intents they start, child lists, calendar
 * events, address groups in a ViewFlipper, list page layouts and restored state. The page helper
 * builds and idles a screen for a page id, while reopened rebuilds one from saved state sent
 * through a Parcel. The fragment helper fetches the ListFragment in the content area, and tap
 * clicks a link span by its text and returns the next started intent. Each test starts from a
 * StandIn reset and a fresh server, which tearDown stops.
 */
package govt.nz.mfat.UNHandbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.ListFragment;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import govt.nz.mfat.UNHandbook.model.Page;

import govt.nz.mfat.UNHandbook.ui.NoteActivity;
import govt.nz.mfat.UNHandbook.ui.PageActivity;
import govt.nz.mfat.UNHandbook.ui.WebviewActivity;
import govt.nz.mfat.UNHandbook.utils.PageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import stubs.StandInServer;

/** Pages and their links, events and addresses, list pages, notes and web pages. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * Held only so tearDown can stop it.
     */
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        mServer = StandIn.server(new File(System.getProperty("stubs.content")));
        StandIn.downloadPackages();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Targets PageActivity with the page id as EXTRA_PAGE_ID; no mode extra is set.
     */
    private static Intent intent(int id) {
        return new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra(PageActivity.EXTRA_PAGE_ID, id);
    }

    /**
     * Package-private, unlike intent, so it can be reached from the package's other tests. Idling
     * after setup lets work posted during creation finish before a test reads the views.
     */
    static PageActivity page(int id) {
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent(id)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The page's screen started again from its saved state written to a parcel, as after the process was gone. */
    private static PageActivity reopened(int id) {
        Bundle state = new Bundle();
        // The first screen goes through pause, stop, save and destroy, the order the framework
        // follows, and only its saved Bundle is kept.
        Robolectric.buildActivity(PageActivity.class, intent(id)).setup().pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back drops anything held only by
        // reference, so only state that really parcels survives.
        parcel.writeBundle(state);
        // Rewinds so readBundle reads from the start of what was written.
        parcel.setDataPosition(0);
        // The class loader lets readBundle rebuild the app's own Parcelable classes.
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent(id))
                .setup(parcel.readBundle(PageActivity.class.getClassLoader())).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static ListFragment fragment(PageActivity activity) {
        // The cast assumes the content area holds a ListFragment; any other fragment type throws
        // ClassCastException.
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the link that shows this text; gives the screen it starts. */
    private static Intent tap(Activity activity, TextView view, String text) {
        // A span is matched by the exact text it covers, and the first match is clicked by calling
        // onClick directly rather than through a touch.
        Spanned spanned = (Spanned) view.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
                span.onClick(view);
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        // The message includes the whole text, so a failure shows what was rendered.
        throw new AssertionError("no link " + text + " in " + spanned);
    }

    @Test
    public void anHtmlPageShowsItsTextWhoseLinksOpenAPageANoteOrAUrl() {
        PageActivity activity = page(1);
        View header = fragment(activity).getView();
        assertEquals("About the United Nations", ((TextView) header.findViewById(R.id.pageTitle)).getText().toString());
        TextView content = header.findViewById(R.id.content);
        // Markup is replaced by its display text; the superscript note marker follows the number
        // with no space, so it runs on in the plain string.
        assertEquals("The United Nations was founded in 19451 and now has 193 Member States. More on the website.",
                content.getText().toString().trim());
        Spanned spanned = (Spanned) content.getText();
        SuperscriptSpan[] superscripts = spanned.getSpans(0, spanned.length(), SuperscriptSpan.class);
        // Exactly one superscript, covering only the marker 1.
        assertEquals(1, superscripts.length);
        assertEquals("1", spanned.subSequence(spanned.getSpanStart(superscripts[0]), spanned.getSpanEnd(superscripts[0])).toString());
        assertTrue(StandIn.logged("page_viewed", "About the United Nations"));

        // The note's text keeps its own link markup unparsed and passes it to NoteActivity as it
        // stands.
        Intent note = tap(activity, content, "1");
        assertEquals(NoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("Its founding Charter was signed by 51 countries. Read [[the Charter|n|url|https://www.un.org/en/about-us/un-charter]].",
                note.getStringExtra(NoteActivity.NOTE));
        Intent page = tap(activity, content, "Member States");
        assertEquals(3, page.getIntExtra(PageActivity.EXTRA_PAGE_ID, -1));
        // A page link inside the text opens its page in MODAL mode, unlike a child row tapped in
        // the list.
        assertEquals(PageActivity.MODAL, page.getIntExtra(PageActivity.MODE, -1));
        Intent url = tap(activity, content, "the website");
        assertEquals(WebviewActivity.class.getName(), url.getComponent().getClassName());
        // A URL link opens in WebviewActivity with the URL as an extra.
        assertEquals("https://www.un.org", url.getStringExtra(WebviewActivity.URL));
    }

    @Test
    public void childPagesAreListedInOrderAndOpen() {
        PageActivity activity = page(1);
        ListView list = fragment(activity).getListView();
        // Position 0 is the page header, so children start at 1.
        assertEquals("General Assembly", list.getItemAtPosition(1).toString());
        assertEquals("Member States", list.getItemAtPosition(2).toString());
        list.performItemClick(null, 2, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra(PageActivity.EXTRA_PAGE_ID, -1));
        // With NORMAL as the default, a missing MODE extra passes too: a child row opens its page
        // in normal mode.
        assertEquals(PageActivity.NORMAL, intent.getIntExtra(PageActivity.MODE, PageActivity.NORMAL));
    }

    @Test
    public void aCalendarEventOpensTheCalendarsInsertScreen() throws Exception {
        PageActivity activity = page(2);
        // Page 2's first row after the header is a calendar event.
        fragment(activity).getListView().performItemClick(null, 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // ACTION_EDIT with the event item MIME type opens the calendar's insert screen, filled
        // from the extras.
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("vnd.android.cursor.item/event", intent.getType());
        assertEquals("General debate opens", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("High-level week of the General Assembly", intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // The expected start is parsed in the JVM's default time zone, so the test holds only if
        // the app reads the event time in that zone too.
        long begin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2026-09-22 14:00:00").getTime();
        assertEquals(begin, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The end equals the start, and the event is marked all-day.
        assertEquals(begin, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        assertTrue(StandIn.logged("calendar_add_event", null));
    }

    /**
     * Sends a down, a midway move and an up at y 50, 20 ms apart, so the flipper's touch handling
     * sees a horizontal swipe; going from 20 to 300 moves right.
     */
    private static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void addressGroupsFlipWithPrevNextAndSwipesAndLinkTheirLines() {
        PageActivity activity = page(2);
        View header = fragment(activity).getView();
        ViewFlipper flipper = header.findViewById(R.id.addresses);
        TextView position = header.findViewById(R.id.page_position);
        // Two address groups, so the pager bar with its prev and next buttons is shown.
        assertEquals(2, flipper.getChildCount());
        assertEquals(View.VISIBLE, header.findViewById(R.id.pager_bar).getVisibility());
        // The position is one-based, two digits wide and set between dashes.
        assertEquals("- 01 -", position.getText().toString());

        View first = flipper.getChildAt(0);
        assertEquals("website\nhttp://www.un.org\ntelephone\n212 963 1234\nemail\nassembly@un.example\n", StandIn.texts(first));
        // The link target can differ from the text shown: the website row links to a deeper URL.
        assertEquals("http://www.un.org/en/ga/about", urls(first, 0)[0]);
        // Spaces are dropped from the number in the tel: URI.
        assertEquals("tel:2129631234", urls(first, 1)[0]);
        assertEquals("mailto:assembly@un.example", urls(first, 2)[0]);

        header.findViewById(R.id.btn_next).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("- 02 -", position.getText().toString());
        // On the last group the next button is hidden but keeps its space, INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, header.findViewById(R.id.btn_next).getVisibility());
        View second = flipper.getChildAt(1);
        assertEquals("twitter\n@UN_PGA\nAddress\nUnited Nations Headquarters, New York\n", StandIn.texts(second));
        // The handle row links to a profile URL built from its value, @ included.
        assertEquals("http://www.twitter.com/@UN_PGA", urls(second, 0)[0]);

        // A swipe to the right goes back one group and a swipe to the left goes forward; the
        // position label and the prev button follow.
        swipe(flipper, 20, 300);
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals("- 01 -", position.getText().toString());
        assertEquals(View.INVISIBLE, header.findViewById(R.id.btn_prev).getVisibility());
        swipe(flipper, 300, 20);
        assertEquals(1, flipper.getDisplayedChild());
    }

    /** The link targets of the value in this row of an address group. */
    private static String[] urls(View group, int row) {
        // Rows are children of the group's content layout in display order, counted from 0.
        View line = ((android.view.ViewGroup) group.findViewById(R.id.content)).getChildAt(row);
        Spanned text = (Spanned) ((TextView) line.findViewById(R.id.value)).getText();
        // All URLSpans in the value, as target strings; the tests read the first.
        return Arrays.stream(text.getSpans(0, text.length(), URLSpan.class)).map(URLSpan::getURL).toArray(String[]::new);
    }

    @Test
    public void listPagesShowOneOrTwoColumnsWithHeaderAndFooterText() {
        PageActivity twoColumns = page(3);
        // The texts run as the header title and text, then each group title with its rows, then
        // the footer; a two-column row gives its name then its value.
        assertEquals("Member States\nDates of admission.\nFounding members\nNew Zealand\n24 October 1945\nNorway\n"
                + "27 November 1945\nLater members\nSamoa\n15 December 1976\n193 Member States in all.\n",
                StandIn.texts(fragment(twoColumns).getListView()));

        PageActivity oneColumn = page(4);
        // A one-column list gives one text per row.
        assertEquals("Principal organs\nOrgans of the Charter\nGeneral Assembly\nSecurity Council\nSecretariat\n",
                StandIn.texts(fragment(oneColumn).getListView()));

        PageActivity split = page(5);
        String texts = StandIn.texts(fragment(split).getListView());
        // Page 5's content is split in two: the part before the marker heads the list and the part
        // after it follows the last row.
        assertTrue(texts, texts.startsWith("Regular budget\nAssessed contributions, in per cent.\nScale of assessments\n"));
        assertTrue(texts, texts.endsWith("0.001\nFigures are rounded.\n"));
        assertTrue(texts, texts.contains("New Zealand\n0.309\n"));
    }

    @Test
    public void pagesShowTheSameAfterARotationOrAStartFromSavedState() {
        // A list page whose content ends in the split marker and whose one group has no items.
        UNHandbookOpenHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), UNHandbookOpenHelper.class);
        // Only the fields in this JSON are set; the rest of the Page keeps Gson's defaults.
        PageUtils.savePage(helper, new Gson().fromJson("{\"ID\": 20, \"Title\": \"Observers\","
                + " \"Content\": \"Non-member States.@@@\", \"ListItems\": [{\"groupTitle\": \"None yet\"}]}", Page.class));
        OpenHelperManager.releaseHelper();
        // The empty group shows nothing, not even its title, and nothing follows the marker, so
        // only the title and the header text remain.
        assertEquals("Observers\nNon-member States.\n", StandIn.texts(fragment(page(20)).getView()));
        // The same text after a start from parcelled state.
        assertEquals("Observers\nNon-member States.\n", StandIn.texts(fragment(reopened(20)).getView()));

        // Both address groups are rebuilt after a restore, with the same first group.
        ViewFlipper addresses = fragment(reopened(2)).getView().findViewById(R.id.addresses);
        assertEquals(2, addresses.getChildCount());
        assertEquals("website\nhttp://www.un.org\ntelephone\n212 963 1234\nemail\nassembly@un.example\n", StandIn.texts(addresses.getChildAt(0)));

        ActivityController<PageActivity> list = Robolectric.buildActivity(PageActivity.class, intent(3)).setup();
        String texts = StandIn.texts(fragment(list.get()).getListView());
        // recreate runs a configuration change such as a rotation; the list must read the same
        // afterwards.
        list.recreate();
        // Idling lets the recreated screen finish loading before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(texts, StandIn.texts(fragment(list.get()).getListView()));
    }

    @Test
    public void aNoteShowsItsTextWithItsOwnLinks() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class)
                .putExtra(NoteActivity.NOTE, "Signed by 51^ now  193. Read [[the Charter|n|url|https://www.un.org/charter]]"
                        + " and [[a|n|note|more [[b|n|page|3]] here]] then [[open");
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        TextView content = note.findViewById(R.id.content);
        // ^ shows as a comma, the double space shrinks to one, each link shows only its display
        // text, and the unclosed [[open stays as typed.
        assertEquals("Signed by 51, now 193. Read the Charter and a then [[open", content.getText().toString());
        Spanned spanned = (Spanned) content.getText();
        // Two links, the URL and the outer note; the page link inside the note is not turned into
        // a span here.
        assertEquals(2, spanned.getSpans(0, spanned.length(), ClickableSpan.class).length);

        assertEquals("https://www.un.org/charter", tap(note, content, "the Charter").getStringExtra(WebviewActivity.URL));
        // Nested brackets are matched, so the note's target keeps its inner link whole for the
        // next NoteActivity to parse.
        assertEquals("more [[b|n|page|3]] here", tap(note, content, "a").getStringExtra(NoteActivity.NOTE));
    }

    @Test
    public void aWebPageLoadsTheLinksUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra(WebviewActivity.URL, "https://www.un.org");
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        // The URL extra is loaded straight into the WebView.
        assertEquals("https://www.un.org", shadowOf((android.webkit.WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
