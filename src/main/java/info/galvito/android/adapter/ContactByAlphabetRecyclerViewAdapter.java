/*
 * Binds a list of contacts to fast-scroll RecyclerView rows, each showing the name and the phone
 * numbers it has. onCreateViewHolder stores the parent's Context, which the click handler,
 * callPhone and goDetail all need later. Tapping a row opens a dialog whose options depend on
 * which phones are present: calling a number through ACTION_CALL, or opening ContactDetailActivity
 * with the contact as an extra. The list passed in is kept by reference.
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
import info.galvito.android.fragment.ContactByAlphabetFragment;
import info.galvito.android.objects.ContactObject;

import java.util.ArrayList;
import java.util.List;

public class ContactByAlphabetRecyclerViewAdapter extends RecyclerView.Adapter<ContactByAlphabetRecyclerViewAdapter.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    private final List<ContactObject> mValues;
    private final ContactByAlphabetFragment.OnListFragmentInteractionListener mListener;

    /**
     * Set from the parent view on each onCreateViewHolder call and null until the first row is
     * created.
     */
    Context context;

    public ContactByAlphabetRecyclerViewAdapter(List<ContactObject> items, ContactByAlphabetFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        context = parent.getContext();

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_contact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        ContactObject contact = mValues.get(position);

        String name = contact.getName();

        String mobilePhone = contact.getMobile_phone();
        String homePhone = contact.getHome_phone();

        String data = "";

        // Example: mobile 0911 and home 0122 give '<b>Mobile:</b> 0911<b> Home:</b> 0122',
        // rendered by Html.fromHtml; with both empty the content text is blank. Both getters must
        // return non-null here.
        if(mobilePhone.length() > 0){
            data += "<b>Mobile:</b> "+mobilePhone;
        }
        if(homePhone.length() > 0){
            data += "<b> Home:</b> "+homePhone;
        }

        // The click handler reads the item through the holder at click time.
        holder.mItem = mValues.get(position);
        holder.mIdView.setText(name);
        holder.mContentView.setText(Html.fromHtml(data));

        // A new listener replaces the old one on every bind, so a recycled row does not keep the
        // handler of a contact it showed before.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Select");

                final String mobile_phone = holder.mItem.getMobile_phone();
                final String home_phone = holder.mItem.getHome_phone();

                // Options are added in a fixed order (mobile, then home, then details), and later
                // the list size alone tells the handler which index means what.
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

                        // Size 3 means both phones are present: index 0 calls mobile, 1 calls
                        // home, 2 opens details.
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
                        }else if(contactArraySize == 2){

                            // Size 2 means exactly one phone is non-empty; whichever it is becomes
                            // the number for index 0, and index 1 opens details.
                            String number = "";

                            if(!mobile_phone.isEmpty()){
                                number =  mobile_phone;
                            }

                            if(!home_phone.isEmpty()){
                                number =  home_phone;
                            }

                            if (which == 0){
                                //call function here
                                callPhone(number);
                            }

                            if (which == 1) {
                                //goto View details here
                                goDetail(holder.mItem);
                            }

                        }else if(contactArraySize == 1){
                            // Size 1 means no phone is present, so the only option opens details.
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

                // The listener is notified as soon as the dialog is shown, whatever option is
                // later chosen or if none is.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    /**
     * Places the call directly with ACTION_CALL only when CALL_PHONE is already granted; otherwise
     * it only logs, and no permission is requested here. Manifest here is android.Manifest, not
     * the app's class of the same name.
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

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public @NonNull String getSectionName(int position) {
        // An empty name has an empty section.
        String name = mValues.get(position).getName();
        // Takes the first UTF-16 char as the fast-scroll bubble label, e.g. Mya gives M.
        return name.isEmpty() ? "" : name.substring(0,1);
    }

    /**
     * mIdView shows the name and mContentView the phone line; mItem is reassigned on each bind and
     * read by the click handlers.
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
     * The extra key must equal the one ContactDetailActivity reads with getParcelableExtra;
     * context must already be set by onCreateViewHolder.
     */
    public void goDetail(ContactObject contactObject){

        Intent intent = new Intent(context, ContactDetailActivity.class);

        intent.putExtra("ContactObject", contactObject);

        context.startActivity(intent);
    }
}
