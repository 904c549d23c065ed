/*
 * Shows one contact, received as a Parcelable extra, as an HTML page in a WebView. onCreate builds
 * the page from fixed head and foot strings plus sections for the name, an optional parent, the
 * address, optional phones, and a family table. getFamilyMembers reads that family table from the
 * local SQLite contact_list table. Every contact value passes through escapeHtml before it goes
 * into the markup, so characters such as < or & show as text, and phone numbers become tel: links.
 */
package info.galvito.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import info.galvito.android.objects.ContactObject;

public class ContactDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Contact Detail");

        //get data
        Intent intent = getIntent();
        // The key must match the one the list adapters use in goDetail. If the extra is absent,
        // contact is null and the first getter call below throws; each getter used with isEmpty
        // must also return non-null.
        ContactObject contact = intent.getParcelableExtra("ContactObject");

        // Declares a font face loaded from an absolute asset URL and applies it only to spans with
        // the address class.
        String style = "@font-face {font-family: 'Zawgyi-Smart';src: url('file:///android_asset/Zawgyi-Smart.ttf');font-weight: normal;font-style: normal;}\n.address{font-family:'Zawgyi-Smart';}";

        String head = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=320, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" /><meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=0;\"/><meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/><style type='text/css'>"+style+"</style><title>Contact Detail</title></head><body>";

        String name = "<h1>"+escapeHtml(contact.getName())+"</h1>";

        String parent = "";

        // Parent and both phones are left out when empty, while name and address are always
        // written, even if empty.
        if(!contact.getParent().isEmpty()){
            parent = "<b>Parent: </b><span>"+escapeHtml(contact.getParent())+"</span><br/><br/>";
        }

        String address = "<b>Address: </b><span class='address'>"+escapeHtml(contact.getAddress())+"</span><br/><br/>";

        String mobile_phone = "";

        if(!contact.getMobile_phone().isEmpty()){

            // Example: number 0912345 gives the link tel:0912345; the Uri is escaped as a whole,
            // so a quote in the number is encoded and cannot close the href attribute.
            Uri phone_call = Uri.parse("tel:" + contact.getMobile_phone());

            mobile_phone = "<b>Mobile Phone: </b><span><a href='"+escapeHtml(phone_call)+"'>"+escapeHtml(contact.getMobile_phone())+"</a></span><br/><br/>";
        }

        String home_phone = "";

        if(!contact.getHome_phone().isEmpty()){

            Uri phone_call = Uri.parse("tel:" + contact.getHome_phone());

            home_phone = "<b>Home Phone: </b><span><a href='"+escapeHtml(phone_call)+"'>"+escapeHtml(contact.getHome_phone())+"</a></span><br/><br/>";
        }

        // Runs a database query while the page is being built; the family heading and table are
        // always appended, even when no rows match.
        String family_member = getFamilyMembers(contact.getFamily_id());


        String foot = "</body></html>";

        // Concatenation order sets the order of the sections on the page.
        String data = head+name+parent+address+mobile_phone+home_phone+family_member+foot;

        WebView webview = findViewById(R.id.detail_webview);

        webview.getSettings().setJavaScriptEnabled(true);

        webview.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");

    }


    /**
     * Returns an HTML fragment: a bold heading and a table with one row per contact_list row whose
     * family_id equals id, numbered from 1 in cursor order. The counter advances for every row, so
     * a row with an empty name keeps its number slot but shows no name cell; e.g. rows (Aye, 0911)
     * then (empty, empty) give '1. Aye' with a phone cell, then an empty row. Both columns must be
     * non-NULL, since isEmpty is called on what getString returns.
     */
    public String getFamilyMembers(int id){

        DataBaseHelper db = new DataBaseHelper(ContactDetailActivity.this);
        SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();

        String name, mobile_phone;
        Cursor c = sqLiteDatabase.rawQuery("SELECT name,mobile_phone FROM contact_list WHERE family_id='" + id + "'", null);

        String family_member = "<b>FAMILY MEMBER</b><br/><br/><table>";
        int count = 0;

        // moveToFirst returns false on an empty result, so the loop never runs and only the
        // heading and an empty table are returned.
        if(c.moveToFirst()) {
            do{
                count++;

                name = c.getString(0);
                mobile_phone = c.getString(1);

                Log.i("NAME NAME",name+" "+mobile_phone);

                if(!name.isEmpty()){
                    family_member += "<tr><td><b>"+count+". "+escapeHtml(name)+"</b></td> ";
                }

                if(!mobile_phone.isEmpty()){

                    Uri phone_call = Uri.parse("tel:" + mobile_phone);

                    family_member += "<td><span><a href='"+escapeHtml(phone_call)+"'>"+escapeHtml(mobile_phone)+"</a></span></td>";
                }

                family_member += "</tr>";

            }while (c.moveToNext());
        }

        family_member += "</table>";

        // Releases the cursor and the helper opened at the start of this call; each call opens its
        // own.
        c.close();
        db.close();

        return family_member;

    }

    /**
     * Converts any value with String.valueOf, so a Uri is escaped through its toString and null
     * becomes the text null, then encodes HTML special characters, e.g. A<B becomes A&lt;B.
     */
    private static String escapeHtml(Object value){
        return TextUtils.htmlEncode(String.valueOf(value));
    }


}
