package com.pritevik.classic;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/* Starts the app as the README's start does and talks to it as the web UI does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  ActivityController<MainActivity> app;
  MainActivity activity;

  record Reply(int status, String type, String body) { }

  @Before
  public void launch() throws Exception {
    // Keep-alive is off so that each call opens its own connection to the server.
    System.setProperty("http.keepAlive", "false");
    // Static fields survive from one test to the next in the same JVM, so these are reset to what
    // a new process would start with.
    CpNvApp.lastLonX = CpNvApp.lastLatY = CpNvApp.latY = CpNvApp.lonX = CpNvApp.lastLog = CpNvApp.fix = 0; // a new process
    app = Start.launch();
    activity = app.get();
  }

  @After
  public void destroy() {
    // A test that has already destroyed the activity, such as the quit test, must not be destroyed
    // a second time.
    if (!activity.isDestroyed()) app.pause().stop().destroy();
  }

  static Reply call(String method, String path, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:19999" + path).openConnection();
    c.setRequestMethod(method);
    c.setReadTimeout(30000);
    if (body != null) {
      c.setDoOutput(true);
      c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    int status = c.getResponseCode();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // For a 4xx or 5xx status, getInputStream throws, so the error stream is read instead.
    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
      in.transferTo(out);
    }
    // ISO-8859-1 maps each byte to one character, so binary bodies such as PNG and GIF keep their
    // exact length and bytes.
    return new Reply(status, c.getContentType(), out.toString(StandardCharsets.ISO_8859_1));
  }

  static String get(String path) throws Exception {
    return call("GET", path, null).body;
  }

  static String post(String path, String body) throws Exception {
    return call("POST", path, body).body;
  }
}
