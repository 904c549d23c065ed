/*
 * Binds a township-grouped contact list to fast-scroll RecyclerView rows; entries with id 0 act as
 * township headers and all other entries are contacts. A tap on a contact row opens a dialog to
 * call an available phone through ACTION_CALL or to open ContactDetailActivity, and it notifies
 * the listener passed in. The Context saved in onCreateViewHolder is used by the click handler,
 * goDetail, callPhone and onListFragmentInteraction. The adapter also implements the fragment's
 * listener interface itself, and that method shows a fixed list dialog.
 */
package info.galvito.android.adapter;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import info.galvito.android.ContactDetailActivity;
import info.galvito.android.R;
import info.galvito.android.fragment.ContactByTownshipFragment;
import info.galvito.android.objects.ContactObject;

import java.util.ArrayList;
import java.util.List;

public class ContactByTownshipRecyclerViewAdapter extends RecyclerView.Adapter<ContactByTownshipRecyclerViewAdapter.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter, ContactByTownshipFragment.OnListFragmentInteractionListener {

    /**
     * The empty list is only a starting value; the constructor replaces it with the given list,
     * kept by reference.
     */
    List<ContactObject> mValues = new ArrayList<>();
    private final ContactByTownshipFragment.OnListFragmentInteractionListener mListener;

    /**
     * Set from the parent view in onCreateViewHolder and null until the first row is created.
     */
    Context context;

    public ContactByTownshipRecyclerViewAdapter(List<ContactObject> items, ContactByTownshipFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        context = parent.getContext();

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_contactobject, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Entries are rendered in list order, so grouping under headers depends entirely on how
        // the list was built.
        ContactObject contactObject = mValues.get(position);

        holder.mItem = contactObject;

        // An id of 0 marks a header row: the township name is shown in bold, and the click listener
        // that a recycled holder kept from a contact is removed.
        if(holder.mItem.getId() == 0){
            String str = "<b>"+ holder.mItem.getTownship()+"<b/>";

            holder.mView.setOnClickListener(null);
            holder.mView.setClickable(false);

            holder.mContentView.setText(Html.fromHtml(str));
        }else{
            // Contact rows show only the name; the phones appear only as dialog options.
            holder.mContentView.setText(holder.mItem.getName());

            // The listener is set anew on each contact bind and reads the holder's current item at
            // click time.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("Select");

                    final String mobile_phone = holder.mItem.getMobile_phone();
                    final String home_phone = holder.mItem.getHome_phone();

                    // Options go in a fixed order (mobile, home, details), and the handler maps an
                    // index by the final count alone.
                    List<String> contactArray = new ArrayList<String>();

                    if (mobile_phone!=null&&!mobile_phone.isEmpty()) {
                        contactArray.add("Call mobile: "+mobile_phone);
                    }

                    if (home_phone!=null&&!home_phone.isEmpty()) {
                        contactArray.add("Call home: "+home_phone);
                    }

                    contactArray.add("View details");

                    final int contactArraySize = contactArray.size();

                    final String[] simpleArray = new String[contactArraySize];
                    contactArray.toArray( simpleArray );

                    builder.setItems(simpleArray, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,int which){

                            // With 3 options: 0 calls mobile, 1 calls home, 2 opens details.
                            if (contactArraySize == 3) {
                                if (which == 0) {
                                    //call function here
                                    callPhone(mobile_phone);
                                }

                                if (which == 1) {
                                    //call function here
                                    callPhone(home_phone);
                                }

                                if (which == 2) {
                                    //goto View details here

                                    goDetail(holder.mItem);
                                }
                            }else if(contactArraySize == 2) {

                                // With 2 options exactly one phone is non-empty, and the
                                // null-checked tests pick that one for index 0; e.g. an empty
                                // mobile and home 0122 give number 0122.
                                String number = "";

                                if(mobile_phone!=null&&!mobile_phone.isEmpty()){
                                    number =  mobile_phone;
                                }

                                if(home_phone!=null&&!home_phone.isEmpty()){
                                    number =  home_phone;
                                }

                                if (which == 0) {
                                    //call function here
                                    callPhone(number);
                                }

                                if (which == 1) {
                                    //goto View details here
                                    goDetail(holder.mItem);
                                }
                            }else if(contactArraySize == 1){
                                // Only details is offered when neither phone exists.
                                if (which == 0) {
                                    //goto View details here
                                    goDetail(holder.mItem);
                                }
                            }
                        }
                    });

                    AlertDialog dialog = builder.create();
                    // Display the alert dialog on interface
                    dialog.show();

                    // Runs right after the dialog is shown, apart from any option the user later
                    // picks; the log records whether a listener was given.
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(holder.mItem);
                        Log.i("mListener", "If");
                    }else{
                        Log.i("mListener", "Else");
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public @NonNull String getSectionName(int position) {
        // Sections use the township's first character; an empty township has an empty section.
        String township = mValues.get(position).getTownship();
        // Header and contact rows of one township fall in the same section, since both carry the
        // township.
        return township.isEmpty() ? "" : township.substring(0,1);
    }

    /**
     * Meets the fragment's listener interface by showing a list dialog of fixed items; choosing
     * one runs an empty handler and the dialog dismisses. It uses the saved context, so a row must
     * have been created first.
     */
    @Override
    public void onListFragmentInteraction(ContactObject item) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Set a title for alert dialog
        builder.setTitle("Choose an animal");

        String[] animals = {"horse","cow","camel","sheep","goat"};

        builder.setItems(animals, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
            }
        });

        // Create the alert dialog
        AlertDialog dialog = builder.create();

        // Display the alert dialog on interface
        dialog.show();
    }


    /**
     * Used for both header and contact rows; only mContentView is written on bind, and mItem holds
     * the entry bound most recently.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public ContactObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.id);
            mContentView = view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Sends the contact under the key that ContactDetailActivity reads; context must already be
     * set by onCreateViewHolder.
     */
    public void goDetail(ContactObject contactObject){
        Intent intent = new Intent(context, ContactDetailActivity.class);

        intent.putExtra("ContactObject", contactObject);

        context.startActivity(intent);
    }

    /**
     * Calls only when the CALL_PHONE permission from android.Manifest is granted; without it the
     * method just logs and returns. From the two-option dialog, number is the single non-empty
     * phone.
     */
    public void callPhone(String number){

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) !=  PackageManager.PERMISSION_GRANTED) {
            Log.w("Call action", "done");
        }else{
            Intent intentcall = new Intent();
            intentcall.setAction(Intent.ACTION_CALL);
            intentcall.setData(Uri.parse("tel:" +number));

            context.startActivity(intentcall);

            Log.w("Call action", "Else");
        }

    }
}
