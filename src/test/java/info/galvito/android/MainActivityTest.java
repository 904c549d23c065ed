/*
 * Robolectric tests of the main screen, run on a database seeded before each test with four
 * contacts in three families and two townships. Each test then starts MainActivity and works it
 * through its views. Helpers switch tabs and fetch the list a fragment shows, read one TextView
 * from each row, type into the SearchView, click an A-Z row, and read or pick items in the dialog
 * that appears. The main looper is idled after every action because Robolectric's paused looper
 * leaves posted work waiting until then. Calls and detail pages are checked through the intents
 * that the shadow application records as started.
 */
package info.galvito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import info.galvito.android.adapter.ContactByAlphabetRecyclerViewAdapter;
import info.galvito.android.adapter.ContactByTownshipRecyclerViewAdapter;
import info.galvito.android.fragment.ContactByAlphabetFragment;
import info.galvito.android.fragment.ContactByTownshipFragment;
import info.galvito.android.objects.ContactObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Tall enough for every row to be laid out.
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both DataBaseHelper here and the activity open the database through this application, so the
     * rows seeded below are the ones the fragments load.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void putContacts() {
        // Seeding happens before the activity is built, so the fragments find the rows on their
        // first load.
        SQLiteDatabase db = new DataBaseHelper(app).getWritableDatabase();
        // Values follow the contact_list column order: family_id, name, mobile, home, address,
        // parent, township, id. Thura and Aye Aye share family 1, Mg Mg has neither a mobile phone
        // nor a parent, and Hla Hla has no home phone.
        Object[][] rows = {
                {1, "Thura", "0911", "0122", "1 Inya Road", "U Hla", "Bahan", 1},
                {1, "Aye Aye", "0933", "", "1 Inya Road", "U Hla", "Bahan", 2},
                {2, "Mg Mg", "", "0144", "5 Pyay Road", "", "Kamayut", 3},
                {3, "Hla Hla", "0955", "", "7 Baho Road", "Daw Mya", "Kamayut", 4}};
        for (Object[] row : rows) {
            db.execSQL("INSERT INTO contact_list VALUES (?,?,?,?,?,?,?,?)", row);
        }
        // With no id given, INTEGER PRIMARY KEY assigns Bahan 1 and Kamayut 2, and the township
        // list shows them in that order.
        db.execSQL("INSERT INTO township_list (name) VALUES (?)", new Object[]{"Bahan"});
        db.execSQL("INSERT INTO township_list (name) VALUES (?)", new Object[]{"Kamayut"});
        db.close();
        // setup() runs the activity through create, start, resume and visible, so the options menu
        // with the SearchView exists once it returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Leave out the permission request that the start makes.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * With the paused looper, posted work such as layout and dialog display runs only when the
     * looper is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.pager);
    }

    /** The list that the given tab's fragment shows, laid out. */
    private FastScrollRecyclerView list(int tab) {
        // Passing false jumps straight to the tab without a smooth-scroll animation, and idling
        // lets the fragment and its RecyclerView lay out.
        pager().setCurrentItem(tab, false);
        idle();
        // Every tab other than 0 maps to the township fragment; the callers pass only 0 or 1.
        Class<?> type = tab == 0 ? ContactByAlphabetFragment.class : ContactByTownshipFragment.class;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                // The cast relies on the fragment's root view being the list itself.
                return (FastScrollRecyclerView) fragment.getView();
            }
        }
        throw new AssertionError("no list on tab " + tab);
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out; the
            // tall h1000dp screen keeps all rows on screen, so every position has a holder.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void search(String text) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        idle();
    }

    /** Clicks the A-Z row of the given position and returns the "Select" dialog that it shows. */
    private AlertDialog clickAlphabetRow(int position) {
        // Positions follow alphabetical order: 0 Aye Aye, 1 Hla Hla, 2 Mg Mg, 3 Thura.
        list(0).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Select", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private static List<String> items(AlertDialog dialog) {
        ListView listView = dialog.getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            items.add(listView.getAdapter().getItem(i).toString());
        }
        return items;
    }

    private static void choose(AlertDialog dialog, int which) {
        // The view is null and both the position and the id are which; this runs the dialog's item
        // listener as a tap on that row would.
        dialog.getListView().performItemClick(null, which, which);
        idle();
    }

    @Test
    public void startShowsToolbarSearchAndThreeTabsWithTheAlphabetList() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_search).getActionView());
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals(Arrays.asList("A-Z", "Township", "Update"), Arrays.asList(pager().getAdapter().getPageTitle(0),
                pager().getAdapter().getPageTitle(1), pager().getAdapter().getPageTitle(2)));
        // Before any search all four seeded contacts are listed.
        assertEquals(4, list(0).getAdapter().getItemCount());
        // Robolectric starts with CALL_PHONE not granted, so onCreate's request is the last one
        // recorded.
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void alphabetListOrdersByNameWithOnlyTheNumbersEachHasAndFirstLetterSections() {
        FastScrollRecyclerView list = list(0);
        // In A-Z rows the R.id.id view shows the name, and the rows are sorted by name.
        assertEquals(Arrays.asList("Aye Aye", "Hla Hla", "Mg Mg", "Thura"), texts(list, R.id.id));
        // Empty numbers are left out, so only Thura, who has both numbers, shows both parts.
        assertEquals(Arrays.asList("Mobile: 0933", "Mobile: 0955", "Home: 0144", "Mobile: 0911 Home: 0122"),
                texts(list, R.id.content));
        // Position 2 is Mg Mg, so its section is the first letter, M.
        assertEquals("M", ((FastScrollRecyclerView.SectionedAdapter) list.getAdapter()).getSectionName(2));
        // An empty name has an empty section.
        assertEquals("", new ContactByAlphabetRecyclerViewAdapter(Arrays.asList(contact(1, "", "", "")), null).getSectionName(0));
    }

    @Test
    public void townshipListShowsEachBoldHeaderThenItsContacts() {
        RecyclerView list = list(1);
        // The header rows sit at positions 0 and 3, each followed by that township's contacts.
        assertEquals(Arrays.asList("Bahan", "Thura", "Aye Aye", "Kamayut", "Mg Mg", "Hla Hla"), texts(list, R.id.content));
        for (int header : new int[]{0, 3}) {
            View row = list.findViewHolderForAdapterPosition(header).itemView;
            Spanned text = (Spanned) ((TextView) row.findViewById(R.id.content)).getText();
            assertEquals(Typeface.BOLD, text.getSpans(0, text.length(), StyleSpan.class)[0].getStyle());
            // performClick returns false when the view has no click listener, so header rows do
            // nothing when tapped.
            assertFalse(row.performClick());
        }
        // A township with an empty name has an empty section.
        assertEquals("", new ContactByTownshipRecyclerViewAdapter(Arrays.asList(contact(0, "", "", "")), null).getSectionName(0));
    }

    @Test
    public void searchNarrowsTheListsOnAnyTabWhateverTheCaseAndEmptyTextBringsAllBack() {
        // "HLA" is lower-cased to "hla", which matches only the name Hla Hla. Thura's parent U Hla
        // does not match, and the filtered township list keeps no header row.
        search("HLA");
        assertEquals(Arrays.asList("Hla Hla"), texts(list(0), R.id.id));
        assertEquals(Arrays.asList("Hla Hla"), texts(list(1), R.id.content));
        // An empty query restores the full list of four.
        search("");
        assertEquals(4, list(0).getAdapter().getItemCount());

        // The Update tab holds no list: a search there still reaches the township list beside it.
        pager().setCurrentItem(2, false);
        idle();
        search("aye");
        assertEquals(Arrays.asList("Aye Aye"), texts(list(1), R.id.content));
    }

    @Test
    public void callItemsOfferOnlyTheNumbersAContactHasAndCallOnlyWithThePermission() {
        // Thura has both numbers, so the dialog lists a mobile call, a home call and View details.
        AlertDialog dialog = clickAlphabetRow(3);
        assertEquals(Arrays.asList("Call mobile: 0911", "Call home: 0122", "View details"), items(dialog));
        // Item 1 is the home call; without the permission no activity is started.
        choose(dialog, 1);
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // After the grant, the same item on the same dialog now starts the call.
        choose(dialog, 1);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0122", call.getDataString());

        // With one number, the first item calls that number, whichever it is.
        dialog = clickAlphabetRow(2);
        // Mg Mg has only a home phone, so the call item moves to index 0 and the list shrinks to
        // two items.
        assertEquals(Arrays.asList("Call home: 0144", "View details"), items(dialog));
        choose(dialog, 0);
        assertEquals("tel:0144", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void viewDetailsShowsTheContactAndItsNumberedFamily() throws Exception {
        AlertDialog dialog = clickAlphabetRow(3);
        // Index 2 is View details when both numbers are present.
        choose(dialog, 2);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), intent.getComponent().getClassName());

        String page = detailPage(intent);
        assertTrue(page.contains("<h1>Thura</h1>"));
        assertTrue(page.contains("<b>Parent: </b><span>U Hla</span>"));
        assertTrue(page.contains("<span class='address'>1 Inya Road</span>"));
        // open throws if the font asset is missing, so this checks that the asset is packaged.
        app.getAssets().open("Zawgyi-Smart.ttf").close();
        assertTrue(page.contains("<a href='tel:0911'>0911</a>"));
        assertTrue(page.contains("<a href='tel:0122'>0122</a>"));
        // Family 1 is listed in order, Thura then Aye Aye with her mobile link, and Mg Mg of
        // family 2 is left out.
        assertTrue(page.contains("1. Thura") && page.contains("2. Aye Aye") && page.contains("<a href='tel:0933'>"));
        assertFalse(page.contains("Mg Mg"));

        // A contact without a parent or mobile phone leaves both blocks out.
        dialog = clickAlphabetRow(2);
        // Mg Mg's dialog has two items, so index 1 is View details.
        choose(dialog, 1);
        page = detailPage(shadowOf(app).getNextStartedActivity());
        assertTrue(page.contains("<h1>Mg Mg</h1>") && page.contains("<a href='tel:0144'>0144</a>"));
        assertFalse(page.contains("Parent:") || page.contains("Mobile Phone:"));
    }

    private static String detailPage(Intent intent) {
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        WebView webView = detail.findViewById(R.id.detail_webview);
        // The shadow WebView records the HTML passed to the last loadDataWithBaseURL call, which
        // is the page the activity rendered.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Contacts are built directly, without the database; the township is set to the name so that a
     * header with id 0 gets a label.
     */
    private static ContactObject contact(int id, String name, String mobilePhone, String homePhone) {
        ContactObject contact = new ContactObject();
        contact.setId(id);
        contact.setName(name);
        contact.setMobile_phone(mobilePhone);
        contact.setHome_phone(homePhone);
        contact.setTownship(name);
        return contact;
    }

    @Test
    public void townshipContactWithOneNumberAndTheOtherNullCallsTheOne() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ContactByTownshipRecyclerViewAdapter adapter = new ContactByTownshipRecyclerViewAdapter(
                Arrays.asList(contact(3, "Mg Mg", null, "0144"), contact(2, "Aye Aye", "0933", null)), null);
        String[] calls = {"tel:0144", "tel:0933"};
        for (int position = 0; position < calls.length; position++) {
            // Holders are created and bound by hand with a throwaway FrameLayout as parent, so no
            // RecyclerView is involved.
            ContactByTownshipRecyclerViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, position);
            holder.mView.performClick();
            idle();
            choose((AlertDialog) ShadowDialog.getLatestDialog(), 0);
            assertEquals(calls[position], shadowOf(app).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void recycledTownshipHeaderRowHasNoClickAction() {
        ContactByTownshipRecyclerViewAdapter adapter = new ContactByTownshipRecyclerViewAdapter(
                Arrays.asList(contact(1, "Thura", "0911", ""), contact(0, "Bahan", "", "")), null);

        ContactByTownshipRecyclerViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        // Rebinding the holder that the contact bind gave a click listener must remove that
        // listener for the header row.
        adapter.onBindViewHolder(holder, 1);
        assertFalse(holder.mView.performClick());
        idle();
        // No dialog was shown by the click.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
