/*
 * Each test redirects HttpRequest's static connection factory to a loopback target in @Before,
 * then restores the factory, stops the server and resets the default Locale in @After. The
 * activity's check runs on AsyncTask's serial executor, so finishCheck queues a marker behind it
 * and then drains the main looper to deliver its result. Tests then look at which of the progress
 * bar, WebView and no-internet panel is visible, what the WebView loaded and which toast appeared.
 */
package com.bravovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mhashflarebitcoinmining.R;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Launches MainActivity as its host does. The connectivity host is stood in for by an HttpServer on
 * 127.0.0.1 that answers {@link #status}; HttpRequest's connection factory is pointed at it. One test
 * answers from a plain ServerSocket instead, to see whether the check closes its socket.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;
    /**
     * Written on the test thread and read by the server's handler thread for each request, hence
     * volatile.
     */
    private volatile int status;
    private volatile String method;
    /**
     * Set inside the factory on the check's background thread and read later by the test.
     */
    private volatile HttpURLConnection lastConnection;
    /**
     * A test may replace this before launching, and the factory then connects there instead.
     */
    private volatile URL local;
    private Field factoryField;
    private Object savedFactory;
    private Locale savedLocale;

    @Before
    public void pointCheckAtLoopback() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Reached by reflection; get(null) and set(null, ...) show it is a static field, so the
        // swap affects every HttpRequest in the JVM until restore() puts it back.
        factoryField = HttpRequest.class.getDeclaredField("factory");
        factoryField.setAccessible(true);
        savedFactory = factoryField.get(null);
        local = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Both methods ignore the requested URL and proxy and always open local, so the host the
        // activity asks for never matters.
        factoryField.set(null, new HttpRequest.ConnectionFactory() {
            public HttpURLConnection openConnection(URL url) throws IOException {
                return lastConnection = (HttpURLConnection) local.openConnection();
            }

            public HttpURLConnection openConnectionWithProxy(URL url, Proxy proxy) throws IOException {
                return openConnection(url);
            }
        });
        // The default Locale is JVM-wide and one test changes it, so it is saved here and put back
        // after every test.
        savedLocale = Locale.getDefault();
    }

    @After
    public void restore() throws Exception {
        factoryField.set(null, savedFactory);
        server.stop(0);
        Locale.setDefault(savedLocale);
    }

    /** Waits for the check queued before this call, then runs its result on the main thread. */
    private static void finishCheck() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so this marker only runs
        // once the earlier check's background work is done; the 10-second await keeps a stuck
        // check from hanging the suite.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The check's result is posted to the main thread, so the looper must be idled for the UI
        // to change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch(int answer) throws InterruptedException {
        status = answer;
        // setup() takes the activity through create, start and resume, which queues the check that
        // finishCheck then waits for.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishCheck();
        return activity;
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String homeUrl(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("homeUrl");
        field.setAccessible(true);
        return (String) field.get(activity);
    }

    @Test
    public void launchShowsProgressUnderAppCompatAndChecksWithGet() throws Exception {
        status = 200;
        CountDownLatch gate = new CountDownLatch(1);
        // Occupying the serial executor keeps the check from running, so the waiting state can be
        // seen before any result arrives.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity, R.id.progress_bar));
        assertFalse(shown(activity, R.id.webView));
        assertFalse(shown(activity, R.id.no_internet_layout));
        // A non-null support action bar shows that the activity runs under an AppCompat theme.
        assertNotNull(activity.getSupportActionBar());
        gate.countDown();
        finishCheck();
        assertEquals("GET", method);
        assertEquals(30000, lastConnection.getConnectTimeout());
    }

    @Test
    public void checkClosesItsConnectionWithoutReadingTheBody() throws Exception {
        // The check connects here instead of to the HttpServer, so the test sees the raw socket; a
        // backlog of 1 is enough for the single connection.
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            local = new URL("http://127.0.0.1:" + host.getLocalPort() + "/");
            Robolectric.buildActivity(MainActivity.class).setup();
            try (Socket check = host.accept()) {
                check.setSoTimeout(10000);
                BufferedReader request = new BufferedReader(new InputStreamReader(check.getInputStream()));
                // Reads request lines until the blank line that ends the headers; if the client
                // closes early, readLine() returns null and the test fails.
                while (!request.readLine().isEmpty()) {
                }
                // A 4-byte body is sent, and read() returns -1 only once the client closes its
                // end, which shows the check closed the socket without needing the body; the
                // 10-second timeout makes a client that keeps it open fail the test.
                check.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\npage".getBytes());
                assertEquals(-1, request.read());
            }
        }
        // Lets the check's result reach the main thread before teardown stops the server and
        // restores the factory.
        finishCheck();
    }

    @Test
    public void onlineLoadsHomeWithLanguageCodeOnly() throws Exception {
        // CANADA_FRENCH is fr_CA, so expecting "fr" shows that only the language part goes into
        // Accept-Language.
        Locale.setDefault(Locale.CANADA_FRENCH);
        MainActivity activity = launch(200);
        WebView webView = activity.findViewById(R.id.webView);
        assertTrue(shown(activity, R.id.webView));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getWebChromeClient());
        assertEquals("AppWebViewClient", shadowOf(webView).getWebViewClient().getClass().getSimpleName());
        assertEquals(homeUrl(activity), shadowOf(webView).getLastLoadedUrl());
        assertEquals("fr", shadowOf(webView).getLastAdditionalHttpHeaders().get("Accept-Language"));
    }

    @Test
    public void anyStatusButOkShowsPanelWithoutToast() throws Exception {
        // 204 is a success code but not 200, so the panel appears; no toast is expected on this
        // first check.
        MainActivity activity = launch(204);
        assertFalse(shown(activity, R.id.progress_bar));
        assertTrue(shown(activity, R.id.no_internet_layout));
        assertFalse(shown(activity, R.id.webView));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void refusedConnectionShowsPanel() throws Exception {
        // With the server stopped before launch, the connection is refused and the check must
        // still fall back to the panel.
        server.stop(0);
        MainActivity activity = launch(200);
        assertTrue(shown(activity, R.id.no_internet_layout));
        assertFalse(shown(activity, R.id.progress_bar));
    }

    @Test
    public void tryAgainChecksAgain() throws Exception {
        MainActivity activity = launch(500);
        // Takes the panel's second child as the retry button, so this depends on the layout's
        // child order.
        View button = ((ViewGroup) activity.findViewById(R.id.no_internet_layout)).getChildAt(1);

        button.performClick();
        // A click hides the panel and shows the progress bar at once, before the new check
        // finishes.
        assertFalse(shown(activity, R.id.no_internet_layout));
        assertTrue(shown(activity, R.id.progress_bar));
        finishCheck();
        assertTrue(shown(activity, R.id.no_internet_layout));
        // A failed retry, unlike the first launch, also shows the no-internet toast.
        assertEquals(activity.getString(R.string.alert_no_internet_body), ShadowToast.getTextOfLatestToast());

        status = 200;
        button.performClick();
        finishCheck();
        WebView webView = activity.findViewById(R.id.webView);
        assertTrue(shown(activity, R.id.webView));
        assertEquals(homeUrl(activity), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksLoadInTheSameWebView() throws Exception {
        WebView webView = launch(200).findViewById(R.id.webView);
        String link = "http://127.0.0.1/link";
        // Returning true means the client handled the link itself by loading it in this WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksHistoryThenCloses() throws Exception {
        MainActivity activity = launch(200);
        WebView webView = activity.findViewById(R.id.webView);
        // Two history entries make one step back possible; after it, none is left, so the second
        // press finishes the activity.
        shadowOf(webView).pushEntryToHistory(homeUrl(activity));
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/link");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
