/*
 * Exercises the /inAppPurchase routes against the PlayStoreStandIn that Start.launch binds. The
 * owned list starts empty, and list returns only known products with their price and texts. buy
 * starts an intent sender with request code 10002, and the activity result that carries purchase
 * data makes the WebView call cpApp.inAppPurchaseDone with the product id. Purchase data that
 * cannot be parsed shows an alert, and with mService null the routes answer "ERR".
 */
package com.pritevik.classic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/* Job 16: in-app purchases against the billing service stand-in, which answers unpaid. */
public class InAppPurchaseTest extends AppTestBase {

  @Test
  public void ownedListBuyAndPurchaseResult() throws Exception {
    assertEquals("[]", get("/inAppPurchase/get"));
    Start.playStore.addProduct("chart.de", "4.99 EUR", "German coast", "Charts of the German coast");
    // Product ids go comma-separated in the body; chart.fr was never added, so only one entry
    // comes back.
    JSONArray list = new JSONArray(post("/inAppPurchase/list", "chart.de,chart.fr"));
    assertEquals(1, list.length());
    JSONObject p = list.getJSONObject(0);
    assertEquals("chart.de", p.getString("productIdentifier"));
    assertEquals("4.99 EUR", p.getString("price"));
    assertEquals("German coast", p.getString("localizedTitle"));
    assertEquals("Charts of the German coast", p.getString("localizedDescription"));

    assertEquals("OK", get("/inAppPurchase/buy/chart.de"));
    assertEquals(10002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    // Delivers the store's answer the way the system would, through onActivityResult with the same
    // request code.
    shadowOf(activity).callOnActivityResult(10002, Activity.RESULT_OK,
        new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"chart.de\"}"));
    assertEquals("javascript:cpApp.inAppPurchaseDone(\"chart.de\")", shadowOf(activity.myWebView).getLastLoadedUrl());
  }

  @Test
  public void badPurchaseDataIsReportedAndNoServiceGivesErr() throws Exception {
    shadowOf(activity).callOnActivityResult(10002, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "?"));
    assertEquals("Failed to parse purchase data.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    // With no billing service set, the routes answer "ERR" instead of calling it.
    CpNvApp.mService = null;
    assertEquals("ERR", get("/inAppPurchase/get"));
    assertEquals("ERR", get("/inAppPurchase/buy/chart.de"));
  }
}
