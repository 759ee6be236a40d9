/*
 * Checks each resource the WebView loads by URL prefix: the local server address from the app's
 * hostname field and two fixed prefixes load normally, while any other URL is sent to a view
 * intent and the page load is halted.
 */
package com.pritevik.classic;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// resources outside the local server and the allowed hosts are opened in an external app
public class CpWebViewClient extends WebViewClient
{

    @Override
    public void onLoadResource(WebView view, String url)
    {
        if(url.startsWith("http://"+CpNvApp.hostname)||
                url.startsWith("http://app.charts.example/ajax")||
                url.startsWith("http://hptilescdn")) {
            return;
        }
        Log.d("onLoadResource",url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            CpNvApp.theApp.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.d("onLoadResource", e.toString()); // no app opens it
                        }
                        // Runs even when no app took the intent, so the WebView never loads the
                        // outside resource itself.
                        view.stopLoading();
   }
}
