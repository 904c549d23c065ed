/*
 * Compares a remote version number with the one stored in the local version table and, when the
 * remote one is higher, lets the user replace all contact data. onCreateView opens the database,
 * takes the cache directory and starts CheckVersionTask, whose result sets the button's label and
 * click handler. A click starts DownloadFileFromURL, which saves the two CSV files named in
 * filenames into the cache directory, then in one transaction empties both tables and refills them
 * through updateTable. version_number and myVersion are fields shared by both tasks and
 * updateTable, which writes the new version into the table.
 */
package info.galvito.android.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import info.galvito.android.DataBaseHelper;
import info.galvito.android.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UpdateFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UpdateFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Remote version parsed by CheckVersionTask; it stays 0 if the fetch or the parse fails, and
     * onPostExecute treats 0 as an error.
     */
    private int version_number;

    private String mParam1, mParam2;
    /**
     * Local version read from the version row with id 1.
     */
    private int myVersion;

    private OnFragmentInteractionListener mListener;
    private DataBaseHelper dataBaseHelper;
    private SQLiteDatabase sqLiteDatabase;
    private ProgressBar progress;
    private Button button;
    /**
     * Cache directory where downloads are saved and from which updateTable reads them.
     */
    private File downloadDir;

    public UpdateFragment() {
    }

    public static UpdateFragment newInstance(String param1, String param2) {
        UpdateFragment fragment = new UpdateFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Index matters: the i-th downloaded URL is saved under filenames[i], and updateTable parses
     * index 0 as contacts and index 1 as townships.
     */
    String filenames[] = {"contact_list.csv", "township_list.csv"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_update, container, false);

        progress = v.findViewById(R.id.progress);
        button = v.findViewById(R.id.update);
        progress.setVisibility(View.INVISIBLE);

        dataBaseHelper = new DataBaseHelper(getActivity());
        // This one handle stays open for the fragment's life and is used by both tasks and
        // updateTable.
        sqLiteDatabase = dataBaseHelper.getWritableDatabase();
        downloadDir = getActivity().getCacheDir();

        // The version check starts as soon as the view exists, and its onPostExecute configures
        // the button.
        new CheckVersionTask().execute();

        return v;
    }

    private void deleteAll() {
        // Runs inside the transaction begun in doInBackground, so if the refill fails these
        // deletions are rolled back too.
        sqLiteDatabase.execSQL("DELETE FROM 'contact_list'");
        Log.i("Update Database", "deleted contact_list");
        sqLiteDatabase.execSQL("DELETE FROM 'township_list'");
        Log.i("Update Database", "deleted township_list");
    }

    private void updateTable() throws IOException {
        // Built from two ints: with myVersion 3 and version_number 5 it becomes "UPDATE version
        // SET version=5 WHERE version=3", changing only the row holding the local version.
        String sql = "UPDATE version SET version=" + version_number + " WHERE version=" + myVersion;
        sqLiteDatabase.execSQL(sql);

        for (int i = 0; i < filenames.length; i++) {
            // create a File object for the downloaded file
            File file = new File(downloadDir, filenames[i]);
            StringBuilder text = new StringBuilder();

            BufferedReader br;
            try {
                br = new BufferedReader(new FileReader(file));
                String line;

                switch (i) {
                    case 0: // Contact
                        // x counts every line read, the header included, and is also stored as
                        // each contact's last column, so the first data row gets id 1.
                        int x = 0;
                        // The first line is a header and is skipped
                        while ((line = br.readLine()) != null) {
                            if (x != 0) {
                                // -1 keeps the empty fields at the end of a line
                                String data[] = line.split("\\|", -1);
                                Log.w("DATA [1]", data[1]);

                                // Each contact line needs at least seven pipe-separated fields,
                                // taken in the same order as the table's columns.
                                String family_id = checkString(data[0]);
                                String name = checkString(data[1]);
                                String mobile_phone = checkString(data[2]);
                                String home_phone = checkString(data[3]);
                                String address = checkString(data[4]);
                                String parent = checkString(data[5]);
                                String township = checkString(data[6]);

                                // Eight placeholders: the seven fields plus the line counter as
                                // id.
                                sql = "INSERT INTO contact_list VALUES (?,?,?,?,?,?,?,?)";
                                sqLiteDatabase.execSQL(sql, new Object[]{family_id, name, mobile_phone,
                                        home_phone, address, parent, township, String.valueOf(x)});
                                Log.i("SQL", sql);
                                Log.i("Update Database", "inserted contact_list");
                            }
                            x++;
                        }
                        // The downloaded file is removed once all its rows are inserted.
                        file.delete();
                        break;
                    case 1: // Township
                        // No line is skipped here, and only the second field is used: the line
                        // "4|North" inserts the township "North".
                        while ((line = br.readLine()) != null) {
                            String data[] = line.split("\\|", -1);
                            String name = data[1];

                            sql = "INSERT INTO township_list (name) VALUES (?)";
                            sqLiteDatabase.execSQL(sql, new Object[]{name});
                            Log.i("Update Database", "inserted township_list");
                        }
                        file.delete();
                        break;
                }
                br.close();
            } catch (IOException e) {
                // A missing or unreadable file fails the whole update
                throw e;
            }
        }
    }

    private String checkString(String data) {
        if (data.isEmpty()) {
            return "";
        } else {
            return data;
        }
    }

    /**
     * Forwards the call only when a listener is set; otherwise it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Downloads each given URL in order, then rebuilds both tables; the result is an error
     * message, or null on success, which onPostExecute shows on the button.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
            button.setText("Downloading...");
        }

        protected String doInBackground(String... f_url) {
            int count;
            for (int i = 0; i < f_url.length; i++) {
                try {
                    // The i-th URL is saved under filenames[i], so callers must pass the contact
                    // list first and the township list second.
                    URL url = new URL(f_url[i]);
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    // getting file length
                    int lenghtOfFile = conection.getContentLength();

                    // input stream to read file - with 8k buffer
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);

                    // Output stream to write file
                    OutputStream output = new FileOutputStream(new File(downloadDir, filenames[i]));

                    // Data is copied 1 KB at a time from the buffered input to the file.
                    byte data[] = new byte[1024];

                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        // Running percentage: for a 2000-byte file, the first 1024 bytes give 1024
                        // * 100 / 2000 = 51.
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();
                    Log.w("FUCK", "YOU");

                } catch (Exception e) {
                    // Any exception on any file ends the task here; files already saved stay in
                    // the cache.
                    Log.e("Error: ", e.getMessage());
                    // The tables are left as they are when a download fails
                    return "Connection error";
                }
            }

            // Reached only when every download succeeded; the transaction makes the delete and the
            // refill succeed or fail together.
            sqLiteDatabase.beginTransaction();
            try {
                deleteAll();
                updateTable();

                // Without this mark endTransaction rolls everything back, which is what happens
                // when updateTable throws.
                sqLiteDatabase.setTransactionSuccessful();
            } catch (IOException e) {
                Log.e("Error: ", e.getMessage());
                return "Update error";
            } finally {
                sqLiteDatabase.endTransaction();
            }

            // A null result tells onPostExecute that the update finished.
            return null;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String error) {
            progress.setVisibility(View.INVISIBLE);
            // On success the button reads "Downloaded"; otherwise it shows the returned error
            // message.
            button.setText(error == null ? "Downloaded" : error);
        }

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Fetches the remote version, reads the local one, and then sets up the button from the
     * comparison.
     */
    private class CheckVersionTask extends AsyncTask<String, Integer, String> {
        /**
         * Keeps only the last line read, so a multi-line response leaves just its final line to be
         * parsed.
         */
        String fullString = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            button.setText("Checking...");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://contacts.example/data/version.php");
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(url.openStream()));

                String str;
                while ((str = reader.readLine()) != null) {
                    fullString = str;
                    Log.i("Log String", fullString);
                }
                reader.close();

            } catch (IOException e) {
                // A network failure leaves fullString empty, so version_number keeps its earlier
                // value, 0 on a first run.
                e.printStackTrace();
            }

            if (!fullString.isEmpty()) {
                try {
                    // trim drops surrounding spaces and line ends; text that is not a number
                    // leaves version_number unchanged.
                    version_number = Integer.parseInt(fullString.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            String sql = "SELECT version FROM version WHERE id=1";
            Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
            try {
                // The loop keeps the last row read; with no matching row myVersion keeps its
                // earlier value, 0 at first.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    myVersion = cursor.getInt(0);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }

            // The returned string reaches onPostExecute, which does not read it.
            return "this string is passed to onPostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Remote 5 and local 3 enable the update; equal positive versions show up-to-date;
            // anything else, such as 0 from a failed fetch or a remote version below the local
            // one, shows a connection error.
            if (version_number > myVersion && version_number != 0) {
                button.setText("Update new contact:" + myVersion);
                button.setTextColor(Color.RED);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        button.setText("Updating...");
                        // Order must match filenames: contact list first, township list second.
                        String[] urls = {"https://contacts.example/data/uploads/contact_list.csv",
                                "https://contacts.example/data/uploads/township_list.csv"};
                        new DownloadFileFromURL().execute(urls);
                    }
                });
            } else if (version_number > 0 && version_number == myVersion) {
                button.setText("Contact is up-to-date");
                // Nothing is left to do, so the button stops responding to clicks.
                button.setClickable(false);
            } else {
                button.setText("Connection error");
                button.setClickable(false);
            }
        }
    }
}
