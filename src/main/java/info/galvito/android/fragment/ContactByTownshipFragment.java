/*
 * Builds one flat list that interleaves township headers with contacts: for each township_list row
 * it adds a placeholder ContactObject with an empty name and the township set, followed by every
 * contact_list row whose township equals that name. The list is built once in onCreate before the
 * database is closed, and onCreateView gives it to a ContactByTownshipRecyclerViewAdapter inside a
 * fast-scroll RecyclerView. update() filters by name into a new list and replaces the adapter, so
 * it needs onCreateView to have set recyclerView.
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
import info.galvito.android.R;
import info.galvito.android.adapter.ContactByTownshipRecyclerViewAdapter;
import info.galvito.android.objects.ContactObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of contacts grouped by township.
 */
public class ContactByTownshipFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the column count and onCreate reads it back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;


    /**
     * Order matters here: each header entry directly precedes its township's contacts, and the
     * adapter receives them in that order.
     */
    List<ContactObject> contactList = new ArrayList<>();
    DataBaseHelper dataBaseHelper;
    SQLiteDatabase database;
    private OnListFragmentInteractionListener mListener;
    FastScrollRecyclerView recyclerView;
    RecyclerView.Adapter adapter;

    /**
     * The framework recreates fragments through a public no-argument constructor, so settings
     * travel in the arguments bundle instead.
     */
    public ContactByTownshipFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given column count.
     */
    public static ContactByTownshipFragment newInstance(int columnCount) {
        ContactByTownshipFragment fragment = new ContactByTownshipFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataBaseHelper = new DataBaseHelper(getActivity());

        database = dataBaseHelper.getWritableDatabase();
        // There is no ORDER BY, so townships appear in the order SQLite returns the rows.
        String sqlTownship = "SELECT name FROM township_list";

        Cursor cursorTownship = database.rawQuery(sqlTownship, null);

        if (cursorTownship.moveToFirst()) {
            do {
                String townshipName = cursorTownship.getString(0);

                // Header entry for the township, followed by its contacts
                ContactObject contactObject = new ContactObject();
                // An empty name with a township set marks this entry as a header for the contacts
                // that follow it.
                contactObject.setName("");
                contactObject.setTownship(townshipName);

                contactList.add(contactObject);
                Log.i("inFragment Contact", contactObject.toString());

                String sqlContact = "SELECT * FROM contact_list WHERE township=?";
                // The township name is bound as a parameter, so names with quotes need no
                // escaping; this query runs once per township while the outer cursor stays open.
                Cursor cursorContact = database.rawQuery(sqlContact, new String[]{String.valueOf(townshipName)});
                Log.i("CursorContact Count",cursorContact.getCount()+"");
                if (cursorContact.moveToFirst()) {
                    do {
                        ContactObject contact = new ContactObject();

                        // Same positional column order as the alphabetical list: family id, name,
                        // mobile phone, home phone, address, parent, township, id.
                        contact.setFamily_id(cursorContact.getInt(0));
                        contact.setName(cursorContact.getString(1));
                        contact.setMobile_phone(cursorContact.getString(2));
                        contact.setHome_phone(cursorContact.getString(3));
                        contact.setAddress(cursorContact.getString(4));
                        contact.setParent(cursorContact.getString(5));
                        contact.setTownship(cursorContact.getString(6));
                        contact.setId(cursorContact.getInt(7));

                        contactList.add(contact);

                    } while (cursorContact.moveToNext());
                }
                // Each inner cursor is closed before the next township opens another.
                cursorContact.close();
            } while (cursorTownship.moveToNext());
        }
        cursorTownship.close();
        database.close();


        if (getArguments() != null) {
            // getInt returns 0 when the key is missing, and 0 still selects the linear layout
            // below.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contactobject_list, container, false);

        // Set the adapter
        if (view instanceof FastScrollRecyclerView) {
            Context context = view.getContext();
            recyclerView = (FastScrollRecyclerView) view;
            // A column count of 1 or less gives a single-column list; a larger value gives a grid.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));


            adapter = new ContactByTownshipRecyclerViewAdapter(contactList, mListener);
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback for interactions with a contact in this list.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ContactObject contact);
    }

    public void update(String newText) {
        List<ContactObject> newList = new ArrayList<>();
        for (ContactObject contactObject:contactList){

            String name = contactObject.getName().toLowerCase();
            // Headers have an empty name, so they match only an empty query: "" keeps every entry,
            // while "ann" keeps matching contacts but drops all township headers.
            if (name.contains(newText)){
                newList.add(contactObject);
                Log.i("Search Update","Added");
            }else{
                Log.i("Search Update","not found "+newText+" ?==? "+contactObject.getName().toLowerCase());
            }
        }

        // Replacing the adapter leaves contactList whole, so the next search starts again from
        // every entry.
        adapter = new ContactByTownshipRecyclerViewAdapter(newList, mListener);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
