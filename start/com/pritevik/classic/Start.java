/*
 * Starts MainActivity under Robolectric with location permission granted, and answers bind
 * requests for the billing intent with a PlayStoreStandIn kept in playStore so tests can add
 * products. run idles the main looper every 100 ms while CpNvApp.running holds, then pauses, stops
 * and destroys the activity.
 */
package com.pritevik.classic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/*
 * The start: runs MainActivity in its host, Robolectric, as a phone would, and keeps it serving
 * on 127.0.0.1:19999 until GET /quit. Not part of the test run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  static PlayStoreStandIn playStore;

  static ActivityController<MainActivity> launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // The shadow matches this exact intent, action and package, to the given component and binder.
    Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    playStore = new PlayStoreStandIn(app);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName("com.android.vending", "InAppBillingService"), playStore);
    // setup() drives the activity through create, start and resume, so the server and WebView are
    // up when this returns.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  @Test
  public void run() throws Exception {
    ActivityController<MainActivity> controller = launch();
    System.out.println("WebView loads " + shadowOf(controller.get().myWebView).getLastLoadedUrl());
    while (CpNvApp.running) {
      // Idling runs the work posted to the main thread, such as location callbacks and dialogs,
      // which would otherwise stay queued while the server answers requests.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    controller.pause().stop().destroy();
  }
}
