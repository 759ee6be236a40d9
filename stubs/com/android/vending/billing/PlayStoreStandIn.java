package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/*
 * Plain stand-in for the Play Store billing service: it answers unpaid. Nothing is owned,
 * its catalogue is empty unless a test adds a product, and a buy intent only starts the
 * flow: no purchase is ever made here.
 */
public class PlayStoreStandIn extends IInAppBillingService.Stub {
  private final Context context;
  private final Map<String, String> catalogue = new LinkedHashMap<>();

  public PlayStoreStandIn(Context context) {
    this.context = context;
  }

  public void addProduct(String productId, String price, String title, String description) throws Exception {
    // Lacks the type and price_amount_micros keys found in Play's details JSON.
    catalogue.put(productId, new JSONObject().put("productId", productId).put("price", price)
        .put("price_currency_code", "EUR").put("title", title).put("description", description).toString());
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    // Answers 0 for every API version and type, which Play checks.
    return 0;
  }

  @Override
  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    ArrayList<String> details = new ArrayList<>();
    for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
      if (catalogue.containsKey(id)) details.add(catalogue.get(id));
    }
    Bundle b = new Bundle();
    b.putInt("RESPONSE_CODE", 0);
    b.putStringArrayList("DETAILS_LIST", details);
    return b;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
    Bundle b = new Bundle();
    b.putInt("RESPONSE_CODE", 0);
    b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
    return b;
  }

  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    Bundle b = new Bundle();
    b.putInt("RESPONSE_CODE", 0);
    // Play also sends INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST; here they read as
    // null.
    b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
    return b;
  }
}
