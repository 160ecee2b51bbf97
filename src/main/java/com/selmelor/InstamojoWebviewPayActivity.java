/*
 * Runs a payment flow when the screen opens: a background task posts the payer's phone, email,
 * name, purpose and amount from the launching intent to a server script, reads a payment link from
 * the JSON reply and loads it in a new WebView that replaces the layout. A non-cancelable progress
 * dialog covers the screen from before the request until three seconds after loading starts, or
 * until the reply fails to parse.
 */
package com.selmelor;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.selmelor.PaymentInstamojo.CustomHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InstamojoWebviewPayActivity extends AppCompatActivity {
    private static String url_base = "https://payments-host.example/";
    private int status = 0;
    WebView webView;
    boolean loadingFinished = true;
    boolean redirect = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instamojo_webview_pay);
        this.webView = findViewById(R.id.paymentweb);
        // The empty array is enough because doInBackground reads its inputs from the intent, not
        // from its arguments.
        new PayAsync().execute(new String[0]);
    }

    class PayAsync extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        String respons;

        PayAsync() {
        }

        protected void onPreExecute() {
            this.pd = new ProgressDialog(InstamojoWebviewPayActivity.this);
            this.pd.setMessage("Please wait...");
            this.pd.setCancelable(false);
            this.pd.show();
        }

        /**
         * Runs off the main thread; any failure is only printed, so respons stays null and
         * onPostExecute then fails to parse it and dismisses the dialog.
         */
        protected String doInBackground(String... aurl) {
            try {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("phone", InstamojoWebviewPayActivity.this.getIntent().getStringExtra("phone")));
                params.add(new BasicNameValuePair("email", InstamojoWebviewPayActivity.this.getIntent().getStringExtra("email")));
                params.add(new BasicNameValuePair("name", InstamojoWebviewPayActivity.this.getIntent().getStringExtra("name")));
                params.add(new BasicNameValuePair("purpose", InstamojoWebviewPayActivity.this.getIntent().getStringExtra("purpose")));
                params.add(new BasicNameValuePair("amount", InstamojoWebviewPayActivity.this.getIntent().getStringExtra("amount")));
                this.respons = CustomHttpClient.executeHttpPost(InstamojoWebviewPayActivity.url_base + "pay.php", params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return this.respons;
        }

        protected void onPostExecute(String res) {
            try {
                // Expects a reply shaped like {"payment_request": {"longurl": ..., "redirect_url":
                // ...}}; a missing key throws JSONException into the catch below.
                JSONObject json = new JSONObject(res).getJSONObject("payment_request");
                String longurl = json.getString("longurl");
                // The value is discarded, so this line only makes a reply without redirect_url
                // fail before anything is shown.
                json.getString("redirect_url");
                // loadingFinished starts true, so on the first run redirect stays false and
                // loadingFinished becomes false.
                if (!InstamojoWebviewPayActivity.this.loadingFinished) {
                    InstamojoWebviewPayActivity.this.redirect = true;
                }
                InstamojoWebviewPayActivity.this.loadingFinished = false;
                // Built with the application context, this WebView replaces the one found in
                // onCreate once setContentView below swaps it in.
                InstamojoWebviewPayActivity.this.webView = new WebView(InstamojoWebviewPayActivity.this.getApplication());
                InstamojoWebviewPayActivity.this.webView.getSettings().setJavaScriptEnabled(true);
                InstamojoWebviewPayActivity.this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                InstamojoWebviewPayActivity.this.setContentView(InstamojoWebviewPayActivity.this.webView);
                InstamojoWebviewPayActivity.this.webView.clearCache(true);
                InstamojoWebviewPayActivity.this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                InstamojoWebviewPayActivity.this.webView.loadUrl(longurl);
                // The Handler is tied to the main thread, where onPostExecute runs, and the dialog
                // closes after a fixed 3000 ms whether or not the page has finished.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        PayAsync.this.pd.dismiss();
                    }
                }, 3000);
                // Setting any WebViewClient keeps link navigation inside this WebView; the empty
                // onPageFinished adds no behavior.
                InstamojoWebviewPayActivity.this.webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the dialog closes at once and the original layout stays on screen.
                this.pd.dismiss();
            }
        }
    }
}
