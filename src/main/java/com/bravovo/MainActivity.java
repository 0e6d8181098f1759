/*
 * Screen that checks for network access in the background before showing a WebView. When the check
 * passes it loads a fixed home address in the WebView; when it fails it hides the progress bar and
 * shows a no-internet layout. btn_try_again repeats the same check and also shows a toast on
 * failure. Back presses move through the WebView's history before leaving the screen.
 */
package com.bravovo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mhashflarebitcoinmining.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    private LinearLayout noInternetLayout;
    private WebView webView;
    private ProgressBar progressBar;
    private String homeUrl = "https://hashflare.io/r/REFERRAL_CODE-app2";

    public interface InternetCheckListener {
        void onResult(boolean hasInternet);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void loadWebView() {
        webView.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new AppWebViewClient());
        // JavaScript is enabled because the loaded site may rely on it; the WebChromeClient is set
        // for browser UI events.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        Map<String, String> extraHeaders = new HashMap<>();
        // Sends only the language code of the device locale, for example "en" for English (United
        // States).
        extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
        webView.loadUrl(homeUrl, extraHeaders);
    }

    /**
     * Swaps the no-internet layout for the progress bar while the new check runs in the
     * background.
     */
    public void btn_try_again(View view) {
        this.noInternetLayout.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        InternetCheckTask task = new InternetCheckTask();
        task.listener = new InternetCheckListener() {
            @Override
            public void onResult(boolean hasInternet) {
                if (hasInternet) {
                    loadWebView();
                } else {
                    progressBar.setVisibility(View.GONE);
                    noInternetLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(MainActivity.this, R.string.alert_no_internet_body, Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }

    // Checks connectivity by requesting a well-known host in the background.
    private static class InternetCheckTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because onPostExecute calls it without a null check.
         */
        InternetCheckListener listener;

        private boolean checkConnection() {
            try {
                HttpRequest request = HttpRequest.get("https://google.com");
                // Allows 30000 ms, that is 30 seconds, to connect; any status other than 200
                // counts as no internet.
                request.setConnectTimeout(30000);
                try {
                    return request.ok();
                } finally {
                    // Disconnects whether ok() returned or threw, so the connection is released
                    // either way.
                    request.getConnection().disconnect();
                }
            } catch (Exception e) {
                // Any failure, such as a timeout or an unknown host, is logged and reported as no
                // connection.
                Log.e("InetErr", e.toString());
                return false;
            }
        }

        /**
         * Runs off the main thread, so the blocking network call cannot freeze the UI.
         */
        protected Boolean doInBackground(Void... params) {
            try {
                return checkConnection();
            } catch (Exception e) {
                return false;
            }
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Boolean hasConnection) {
            super.onPostExecute(hasConnection);
            // Runs on the main thread, so the listener can safely change views.
            this.listener.onResult(hasConnection);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.progressBar = findViewById(R.id.progress_bar);
        this.webView = findViewById(R.id.webView);
        this.noInternetLayout = findViewById(R.id.no_internet_layout);

        // The first check after the layout is inflated; it matches the retry path except that it
        // shows no toast.
        InternetCheckTask task = new InternetCheckTask();
        task.listener = new InternetCheckListener() {
            @Override
            public void onResult(boolean hasInternet) {
                if (hasInternet) {
                    loadWebView();
                } else {
                    progressBar.setVisibility(View.GONE);
                    noInternetLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        task.execute();
    }

    private class AppWebViewClient extends WebViewClient {
        private AppWebViewClient() {
        }

        /**
         * Loads every link in this same WebView; returning true tells the WebView the app has
         * handled the navigation itself.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
