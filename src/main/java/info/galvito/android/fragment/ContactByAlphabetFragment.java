/*
 * Loads every row of contact_list, ordered by name, into an in-memory list when the fragment is
 * created, then shows that list in a fast-scroll RecyclerView. The key word given to newInstance
 * is kept both in the arguments bundle and in a static field, and the creating activity is also
 * held statically. update() filters the loaded list by name and swaps in a new adapter, so
 * onCreateView must have run first to set recyclerView.
 */
package info.galvito.android.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import info.galvito.android.DataBaseHelper;
import info.galvito.android.MainActivity;
import info.galvito.android.R;
import info.galvito.android.adapter.ContactByAlphabetRecyclerViewAdapter;
import info.galvito.android.objects.ContactObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of contacts ordered by name.
 */
public class ContactByAlphabetFragment extends Fragment {

    /**
     * Static, so every instance shares one activity reference, and each newInstance call replaces
     * it.
     */
    private static MainActivity mainActivity;
    /**
     * Only ever set to 1 here, so onCreateView always picks the single-column linear layout.
     */
    private int mColumnCount = 1;

    /**
     * The fragment argument holding the key word.
     */
    private static final String KEY_WORD = "key-word";
    /**
     * Holds every contact read in onCreate; update filters from this full list each time, so an
     * earlier search does not narrow a later one.
     */
    List<ContactObject> contactList = new ArrayList<>();
    private static String keyWord;
    private DataBaseHelper dbHelper;
    private SQLiteDatabase database;
    private OnListFragmentInteractionListener mListener;
    private FastScrollRecyclerView recyclerView;
    RecyclerView.Adapter adapter;

    /**
     * Returns a new instance of this fragment for the given key word.
     */
    public static ContactByAlphabetFragment newInstance(MainActivity ma, String str) {
        mainActivity = ma;
        ContactByAlphabetFragment fragment = new ContactByAlphabetFragment();
        Bundle args = new Bundle();
        args.putString(KEY_WORD, str);
        // Also stored statically so it is readable before onCreate; onCreate overwrites it from
        // the bundle when arguments exist.
        keyWord = str;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new DataBaseHelper(getContext());
        database = dbHelper.getWritableDatabase();
        String sql = "SELECT * FROM contact_list ORDER BY name";

        Cursor c = database.rawQuery(sql, null);

        // moveToFirst returns false on an empty table, so the loop is skipped and the list stays
        // empty.
        if (c.moveToFirst()) {
            do {
                ContactObject contact = new ContactObject();

                // Columns are read by position, so this depends on contact_list's column order:
                // family id, name, mobile phone, home phone, address, parent, township, then id.
                contact.setFamily_id(c.getInt(0));
                contact.setName(c.getString(1));
                contact.setMobile_phone(c.getString(2));
                contact.setHome_phone(c.getString(3));
                contact.setAddress(c.getString(4));
                contact.setParent(c.getString(5));
                contact.setTownship(c.getString(6));
                contact.setId(c.getInt(7));
                // Adding contact to list
                contactList.add(contact);
            } while (c.moveToNext());
        }
        c.close();
        // The database is closed once the list is loaded; nothing later in this class queries it
        // again.
        database.close();

        if (getArguments() != null) {
            keyWord = getArguments().getString(KEY_WORD);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);

        // Set the adapter
        if (view instanceof FastScrollRecyclerView) {
            Context context = view.getContext();
            recyclerView = (FastScrollRecyclerView) view;

            // A count above 1 would give a grid with that many columns.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

            adapter = new ContactByAlphabetRecyclerViewAdapter(contactList, mListener);
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the listener is null, and any adapter built later by update receives null.
        mListener = null;
    }


    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ContactObject item);
    }

    public void update(String newText) {
        ArrayList<ContactObject> newList = new ArrayList<>();
        for (ContactObject contactObject:contactList){

            // Each name is lowercased and tested for newText as a substring: "Anna Lee" becomes
            // "anna lee", which contains "lee" and is kept. An empty newText matches every name.
            String name = contactObject.getName().toLowerCase();
            if (name.contains(newText)){
                newList.add(contactObject);
                Log.i("Search Update","Added");
            }else{
                Log.i("Search Update","not found "+newText+" ?==? "+contactObject.getName().toLowerCase());
            }
        }

        // A new adapter is built for the filtered list, so contactList itself is never changed by
        // a search.
        adapter = new ContactByAlphabetRecyclerViewAdapter(newList, mListener);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
