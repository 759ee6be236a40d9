package com.pritevik.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;

/* Jobs 1-11 and 17-23, through the app as it is started, and the rules they rest on. */
public class AppTest extends AppTestBase {

  /**
   * The path parts are, in order, logTime, logDist, logMode and since, and the JSON reply holds
   * the status plus the track points from since on.
   */
  JSONObject status(String logTime, String logDist, String logMode, String since) throws Exception {
    return new JSONObject(post("/getSetHostStat/" + logTime + "/" + logDist + "/" + logMode + "/" + since, "{}"));
  }

  @Test
  public void startCopiesDatabasesAndLoadsTheWebUi() throws Exception {
    // The WebView loads the UI from the app's own server, the same port that serves the data
    // routes.
    assertEquals("http://127.0.0.1:19999/app/navipack.html", shadowOf(activity.myWebView).getLastLoadedUrl());
    for (String f : new String[] {"a000001.navipack", "a000002.navipack", "navipack.trip", "navipack.cfg"}) {
      assertTrue(f, new File(CpNvApp.fileDir, f).exists());
    }
    Reply page = call("GET", "/app/navipack.html", null);
    assertEquals("text/html; charset=UTF-8", page.type());
    assertTrue(page.body().contains("<html>"));
  }

  @Test
  public void webUiFilesComeBySkinForImagesAndByLanguageOtherwise() throws Exception {
    Reply img = call("GET", "/app/img/ship.png", null);
    assertEquals("image/png", img.type());
    assertTrue(img.body().startsWith("\u0089PNG"));
    get("/getSetState/skin=Red");
    // After the skin is switched to Red, the same image path gives 404, so images are looked up
    // per skin, while other files such as the missing page follow the language.
    assertEquals(404, call("GET", "/app/img/ship.png", null).status());
    assertEquals(404, call("GET", "/app/missing.html", null).status());
  }

  @Test
  public void tilesAndAGifWhereATileIsMissing() throws Exception {
    assertEquals("image/png", call("GET", "/getTile/osm/1/0/1", null).type());
    // The index asked for here is (1L << 40) | 1, which is 1099511627777.
    assertEquals("image/png", call("GET", "/getTileI/osm/" + ((1L << 40) | 1), null).type());
    for (String missing : new String[] {"/getTile/osm/9/9/9", "/getTileI/osm/12345"}) {
      Reply gif = call("GET", missing, null);
      assertEquals("image/gif", gif.type());
      // A missing tile still answers with a 35-byte GIF image rather than a 404.
      assertEquals(35, gif.body().length());
      assertTrue(gif.body().startsWith("GIF89a"));
    }
  }

  @Test
  public void gazetteerGivesTheNearestPlaceOfEachRank() throws Exception {
    JSONArray places = new JSONArray(get("/gazetteer/1100/1100"));
    assertEquals(2, places.length());
    assertEquals("Sampletown", places.getJSONObject(0).getString("n"));
    assertEquals("Smallport", places.getJSONObject(1).getString("n"));
    // A point far from every place gives an empty array, not an error status.
    assertEquals(0, new JSONArray(get("/gazetteer/90000/90000")).length());
  }

  @Test
  public void mapDataValues() throws Exception {
    assertEquals("{\"name\":\"Sample chart\"}", get("/getMapData/info"));
    // The A variant wraps the value in a JSON array, and the key matches regardless of case.
    assertEquals("[{\"name\":\"Sample chart\"}]", get("/getMapDataA/INFO"));
    assertEquals("Sample notes", get("/chart/notes"));
    assertEquals(404, call("GET", "/chart/none", null).status());
  }

  @Test
  public void userKeyValues() throws Exception {
    // A second setValue on the same key replaces the first, so only [3] is read back, and /kvt
    // reads the same key with its name in capitals.
    assertEquals("000", post("/setValue/route", "[1,2]"));
    assertEquals("000", post("/setValue/route", "[3]"));
    assertEquals("[3]", get("/getValue/route"));
    assertEquals("[3]", get("/kvt/ROUTE"));
    assertEquals(404, call("GET", "/getValue/none", null).status());
  }

  @Test
  public void sqlOnUserAndMapData() throws Exception {
    assertEquals("OK", post("/execSql3", "CREATE TABLE wp (n TEXT, x REAL)"));
    post("/execSql3", "INSERT INTO wp VALUES ('a\"b', 1.5)");
    // Rows come back as a JSON array of arrays, with the quote inside a"b escaped as \".
    assertEquals("[[\"a\\\"b\",1.5]]", post("/UexecSql", "SELECT n, x FROM wp"));
    // The GET form takes the statement URL-encoded in the path, and x/2 gives 1.5/2 = 0.75.
    assertEquals("[[0.75]]", get("/UexecSql/SELECT%20x/2%20FROM%20wp"));
    // UPexecSql binds the request body to the ? in the statement, so the string with the quote
    // needs no escaping.
    assertEquals("[[1.5]]", post("/UPexecSql/SELECT%20x%20FROM%20wp%20WHERE%20n=%3F", "a\"b"));
    assertEquals("[[3]]", post("/MexecSql", "SELECT count(*) FROM gaz"));
    Reply bad = call("POST", "/UexecSql", "SELECT * FROM nothing");
    assertEquals(500, bad.status());
    // Both a failing query and a DELETE on the map data answer with HTTP 500.
    assertEquals(500, call("POST", "/MexecSql", "DELETE FROM gaz").status());
  }

  @Test
  public void settingsAreKeptOverARestart() throws Exception {
    assertEquals("000", get("/getSetState/alang=fr"));
    assertEquals("000", get("/getSetState/mlang=it"));
    assertEquals("000", get("/getSetState/skin=Red"));
    // An unknown state name is reported inside a normal reply body, not through the HTTP status.
    assertEquals("500 No Such Sate", get("/getSetState/colour=red"));
    // The restart builds the activity again, so the values must come back from navipack.cfg on
    // disk.
    destroy();
    launch();
    JSONObject host = new JSONObject(get("/hostversion"));
    assertEquals("fr", host.getString("alang"));
    assertEquals("Red", host.getString("skin"));
    assertEquals("it", CpNvApp.mlang);
  }

  @Test
  public void chartDatabaseIsSwitchedAndDeleted() throws Exception {
    File copy = new File(CpNvApp.fileDir, "A000003.navipack");
    java.nio.file.Files.copy(new File(CpNvApp.fileDir, "a000002.navipack").toPath(), copy.toPath());
    assertEquals("000", get("/getSetState/chartdb=A000003.navipack"));
    // chartdb opens the named file under fileDir as the new map database.
    assertEquals(CpNvApp.fileDir + "A000003.navipack", CpNvApp.mapdata.filename);
    assertEquals("Sample notes", get("/chart/notes"));
    assertEquals("500 : A000009.navipack", get("/getSetState/chartdb=A000009.navipack"));
    assertEquals("000", get("/getSetState/delchartdb=A000003.navipack"));
    assertFalse(copy.exists());
    assertEquals("000", get("/getSetState/delchartdb=A000004.navipack"));  // after the open one was deleted
  }

  @Test
  public void navigationStatusAndTrackFromASimulatedGps() throws Exception {
    // This first call turns logging on with a logDist of 10 before the simulated fix arrives.
    status("0", "10", "1", "0");
    assertEquals("OK", get("/setGpsSim/0/10/8.5/54.3/90/3"));
    JSONObject st = status("0", "10", "1", "0");
    // A simulated fix reports fix 999 and is recorded as one track point.
    assertEquals(999, st.getInt("fix"));
    assertEquals(54.3, st.getDouble("latY"), 1e-9);
    assertEquals(8.5, st.getDouble("lonX"), 1e-9);
    assertEquals(3.0, st.getDouble("sog"), 1e-9);
    assertEquals(1, st.getJSONArray("track").length());
    // A since later than the fix time filters out the point, so since is a lower bound on point
    // times.
    assertEquals(0, status("0", "10", "1", Long.toString(CpNvApp.loctime + 1)).getJSONArray("track").length());
    // ShadowCloseGuard keeps a stack for each resource that was dropped without being closed, and
    // none of them may pass through getTrack.
    for (Throwable open : ShadowCloseGuard.getErrors()) {   // the track's cursors are closed
      assertFalse(android.util.Log.getStackTraceString(open).contains("getTrack"));
    }
  }

  @Test
  public void trackIsRecordedOnlyPastLogDistWithAGoodFix() throws Exception {
    // Sets logDist to 100 m, so the 6.5 m step two lines down is too short to record a second
    // point.
    status("0", "100", "1", "0");
    get("/setGpsSim/0/100/8.5/54.3/90/3");
    get("/setGpsSim/0/100/8.5001/54.3/90/3");          // about 7 m
    assertEquals(1, status("0", "100", "1", "0").getJSONArray("track").length());
    // Clearing lastLog makes the time since the last point large, so the next fix is recorded by
    // time even though the boat has not moved.
    CpNvApp.lastLog = 0;
    get("/setGpsSim/60/0/8.5001/54.3/90/3");           // by time
    assertEquals(2, status("0", "100", "1", "0").getJSONArray("track").length());
    status("0", "100", "0", "0");                      // logging off
    get("/setGpsSim/0/100/9.5/54.3/90/3");
    // One degree of longitude is about 65 km at this latitude, far past logDist, yet with logMode
    // 0 nothing is recorded.
    assertEquals(2, status("0", "100", "1", "0").getJSONArray("track").length());
    CpNvApp.fix = -60;                                 // phone fix worse than 50 m
    CpNvApp.lonX = 10.5;
    // recordTrack is called directly, with logging back on from the status call just above, and
    // the bad fix keeps the 10.5 position out of the track.
    CpNvApp.userdata.recordTrack();
    assertEquals(2, status("0", "100", "1", "0").getJSONArray("track").length());
  }

  @Test
  public void phoneGpsFixesAreRecordedWhileItIsOn() throws Exception {
    status("0", "10", "1", "0");
    // Switches the phone GPS on; the idle below lets the main thread run the work that mode change
    // posted.
    assertEquals("OK", get("/setNmeaMode/1/0/0/-/0/0"));
    shadowOf(Looper.getMainLooper()).idle();
    LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(54.3);
    fix.setLongitude(10.2);
    fix.setAccuracy(8);
    shadowOf(lm).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    JSONObject st = status("0", "10", "1", "0");
    // A phone fix is reported as its accuracy negated, so an accuracy of 8 m gives fix -8.
    assertEquals(-8, st.getInt("fix"));
    assertEquals(10.2, st.getDouble("lonX"), 1e-9);
    assertEquals(1, st.getJSONArray("track").length());
    // While the activity is paused, the fix at 10.4 is not taken and lonX stays at 10.2.
    app.pause();
    fix.setLongitude(10.4);
    shadowOf(lm).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(10.2, CpNvApp.lonX, 1e-9);
    app.resume();
    get("/setNmeaMode/0/0/0/-/0/0");
    shadowOf(lm).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(10.2, CpNvApp.lonX, 1e-9);
  }

  @Test
  public void shareText() throws Exception {
    assertEquals("{false}", post("/postShare/Title/Subject", "54N 10E"));
    // The share goes out as a chooser whose EXTRA_INTENT carries the text and subject.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals("Title", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("54N 10E", share.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("Subject", share.getStringExtra(Intent.EXTRA_SUBJECT));
  }

  @Test
  public void rateApp() throws Exception {
    assertEquals("{true}", get("/rateApp"));
    assertEquals("market://details?id=com.pritevik.classic", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void authToken() throws Exception {
    // The token is the md5 of the path value followed by "-getAuth"; the empty-string digest
    // checks the 32-digit lowercase format.
    assertEquals(CpNvApp.md5("x-getAuth"), get("/getAuth/x"));
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", CpNvApp.md5(""));
  }

  @Test
  public void hostVersion() throws Exception {
    JSONObject host = new JSONObject(get("/hostversion"));
    assertEquals("A.1.0", host.getString("hostversion"));
    assertEquals("Chart Plotter", host.getString("appname"));
    assertEquals("en", host.getString("alang"));
  }

  @Test
  public void quitStopsTheServerAndDestroyClosesTheDatabases() throws Exception {
    // /quit answers 404 and clears CpNvApp.running.
    assertEquals(404, call("GET", "/quit", null).status());
    assertFalse(CpNvApp.running);
    while (!activity.webserver.listener.isClosed()) {    // a connection after quit ends the accept loop
      try {
        new java.net.Socket("127.0.0.1", 19999).close();
      } catch (java.io.IOException e) { }
    }
    // Destroying the activity closes all three databases and sets their db fields to null.
    app.pause().stop().destroy();
    assertNull(CpNvApp.userdata.db);
    assertNull(CpNvApp.mapdata.db);
    assertNull(CpNvApp.appdata.db);
  }

  @Test(timeout = 60000)
  public void quitAfterARequestThatFailedInItsHandler() throws Exception {
    // A raw socket sends a request whose number cannot be parsed. The handler fails, no reply
    // comes and the connection is closed, and quit must still work afterwards.
    try (java.net.Socket s = new java.net.Socket("127.0.0.1", 19999)) {
      s.setSoTimeout(20000);
      s.getOutputStream().write("GET /gazetteer/abc/1 HTTP/1.1\r\n\r\n".getBytes());
      assertEquals(-1, s.getInputStream().read());       // a bad number: the runner ends in its catch, no reply
    }
    quitStopsTheServerAndDestroyClosesTheDatabases();
  }

  @Test
  public void backButtonAsksInTheAppLanguage() throws Exception {
    // The dialog text follows CpNvApp.alang.
    String[][] cases = {{"en", "Close App?"}, {"de", "App schließen?"}, {"fr", "Fermer l'application?"}};
    for (String[] c : cases) {
      CpNvApp.alang = c[0];
      activity.onBackPressed();
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals(c[1], shadowOf(dialog).getMessage().toString());
      // The negative button only dismisses the dialog, so the activity keeps running.
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(activity.isFinishing());
    }
    activity.onBackPressed();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void externalLinksOpenInAnotherApp() {
    CpWebViewClient client = new CpWebViewClient();
    // A URL on the local server stays in the WebView and starts nothing.
    client.onLoadResource(activity.myWebView, "http://127.0.0.1:19999/app/x.js");
    assertNull(shadowOf(activity).getNextStartedActivity());
    client.onLoadResource(activity.myWebView, "https://example.org/help");
    // Any other URL is handed to another app as ACTION_VIEW.
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/help", view.getDataString());
    // With checkActivities(true), startActivity throws when no activity resolves the intent, so
    // the data: URL shows that this failure is caught.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    client.onLoadResource(activity.myWebView, "data:text/plain,x");   // no app opens it: no crash
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
