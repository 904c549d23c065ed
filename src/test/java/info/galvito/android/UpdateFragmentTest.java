/*
 * Runs the Update tab end to end against a local HTTPS server process started from
 * stubs/UpdateServer.java. The server is launched once per class on a free port and serves files
 * copied fresh from stubs/data before each test. Once the server accepts connections, the test
 * loads its keystore and installs it as the process-wide trust for HttpsURLConnection. Each test
 * points the JVM's HTTPS proxy settings at a port and starts MainActivity on the Update tab. It
 * then idles the main looper until the button shows the expected text and checks the tables with
 * direct SQL.
 */
package info.galvito.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The Update tab against the update server replacement in stubs/, which the test starts itself on a
 * copy of stubs/data, and whose certificate it trusts. The JDK's own TLS fails when Conscrypt's
 * providers come first, so they are left out.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class UpdateFragmentTest {

    /**
     * The one server process shared by all tests; it is destroyed after the class.
     */
    private static Process server;
    private static int serverPort;
    /**
     * Temporary directory the server reads from; because it is refilled before each test, a test
     * that deletes or rewrites a file affects only itself.
     */
    private static Path served;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port comes from binding port 0 and closing the socket, and the server then binds its
        // tunnel there.
        serverPort = freePort();
        served = Files.createTempDirectory("update-server");
        // The keystore path lies in a new empty directory, so the server finds no file and
        // generates the key pair itself before it starts listening.
        Path keystore = Files.createTempDirectory("update-server-keys").resolve("server.p12");
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/UpdateServer.java", String.valueOf(serverPort), served.toString(), keystore.toString(), "changeit")
                .inheritIO().start();
        // Startup, including key generation, may take up to 60 seconds. A refused connection is
        // retried every 100 ms, and after the deadline the last failure is rethrown.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            // A successful connect only proves the tunnel port listens; the socket is closed at
            // once.
            try (Socket socket = new Socket("127.0.0.1", serverPort)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // The server writes the keystore before it opens the tunnel port, so once a connection
        // succeeds the file is complete and can be read.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store holds the server's own self-signed certificate, so TLS to the server
        // verifies without any other certificate authority.
        trust.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        // Setting the default factory affects HttpsURLConnection instances made after this point
        // in the whole JVM, including the app's.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    @Before
    public void serveTheStubData() throws IOException {
        for (String name : new String[]{"version", "contact_list.csv", "township_list.csv"}) {
            Files.copy(Paths.get("stubs/data", name), served.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @After
    public void clearProxy() {
        // The proxy settings are JVM-wide, so they are cleared to keep them from carrying over
        // into later tests.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static int freePort() throws IOException {
        // The operating system picks an unused port, and the socket closes on return so the port
        // is free again; a port left unbound this way refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the app with its URLs sent to the given port, on the Update tab, and returns the button. */
    private static Button updateTab(int port) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.update);
    }

    /** Runs the main looper until the button reads the text, as the AsyncTasks end on it. */
    private static void awaitText(Button button, String text) throws InterruptedException {
        // Each pass runs main-looper work such as AsyncTask results and sleeps 10 ms, for at most
        // 20 seconds. On timeout the assertEquals reports the text the button shows last.
        long deadline = System.currentTimeMillis() + 20000;
        while (!text.contentEquals(button.getText()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(text, button.getText().toString());
    }

    private static SQLiteDatabase database() {
        // Opens the same database file that the app uses.
        return new DataBaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            // Joins a row's columns with '|', the same separator the CSV files use, so rows can be
            // compared with CSV lines.
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) {
                row.append('|').append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    @Test
    public void newerServerVersionIsDownloadedIntoTheTables() throws Exception {
        Button button = updateTab(serverPort);
        // The version check has to finish before the button is clicked; the database starts at
        // version 0.
        awaitText(button, "Update new contact:0");
        button.performClick();
        awaitText(button, "Downloaded");

        // The row's id is its line number after the header; empty fields at a line's end stay.
        List<String> contacts = new ArrayList<>();
        List<String> lines = Files.readAllLines(Paths.get("stubs/data/contact_list.csv"));
        for (int x = 1; x < lines.size(); x++) {
            contacts.add(lines.get(x) + "|" + x);
        }
        SQLiteDatabase db = database();
        assertEquals(contacts, rows(db, "SELECT * FROM contact_list ORDER BY id"));
        List<String> townships = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/data/township_list.csv"))) {
            // Every line of the township file counts, and only the name, field index 1 of the '|'
            // split, is kept.
            townships.add(line.split("\\|")[1]);
        }
        assertEquals(townships, rows(db, "SELECT name FROM township_list ORDER BY id"));
        // The stored version must equal the single line of the served version file.
        assertEquals(Files.readAllLines(Paths.get("stubs/data/version")),
                rows(db, "SELECT version FROM version WHERE id=1"));
        db.close();
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        SQLiteDatabase db = database();
        // With the server's version stored locally, the check alone reports up to date, without
        // any click.
        db.execSQL("UPDATE version SET version=? WHERE id=1",
                new Object[]{Files.readAllLines(Paths.get("stubs/data/version")).get(0)});
        db.close();
        awaitText(updateTab(serverPort), "Contact is up-to-date");
    }

    @Test
    public void failedDownloadLeavesTheTablesAndVersionAsTheyWere() throws Exception {
        SQLiteDatabase db = database();
        // A township row stored beforehand must survive the failed update.
        db.execSQL("INSERT INTO township_list (name) VALUES (?)", new Object[]{"Bahan"});
        db.close();
        // With this file gone the server answers 404 for it, so the download fails partway
        // through.
        Files.delete(served.resolve("township_list.csv"));
        Button button = updateTab(serverPort);
        awaitText(button, "Update new contact:0");
        button.performClick();
        awaitText(button, "Connection error");

        db = database();
        assertEquals(Arrays.asList("Bahan"), rows(db, "SELECT name FROM township_list"));
        // The version stays at 0, so the next check offers the update again.
        assertEquals(Arrays.asList("0"), rows(db, "SELECT version FROM version WHERE id=1"));
        db.close();
    }

    @Test
    public void noServerOrAVersionThatIsNoNumberIsAConnectionError() throws Exception {
        // The version body is HTML rather than a number, and the check must treat it as a
        // connection error.
        Files.write(served.resolve("version"), "<html>Server error</html>\n".getBytes());
        awaitText(updateTab(serverPort), "Connection error");

        // The check runs off the main thread once the button is on screen, as on a device.
        List<Runnable> tasks = new ArrayList<>();
        // Work that AsyncTask submits is collected instead of run, so the check can be run on a
        // thread of its own.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // No process listens on a port freePort has just released, so the connection is refused.
        Button button = updateTab(freePort());
        // The first collected task is the version check that the Update tab starts once it is on
        // screen.
        Thread check = new Thread(tasks.get(0));
        check.start();
        check.join();
        awaitText(button, "Connection error");
    }
}
