/*
 * Puts a copy of a bundled chart behind MapServerStandIn and sends the app's HTTP through it by
 * the http.proxyHost and http.proxyPort properties. Each test then starts a download through
 * /download and polls its state. The CRC32 of the chart, in lowercase hex, is the checksum the app
 * checks. The tests cover success, a wrong checksum, resuming from a partial temp file, and
 * cancelling.
 */
package com.pritevik.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import mapserver.MapServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* Job 15: chart download from the map server stand-in, reached through the http proxy setting. */
public class DownloadTest extends AppTestBase {
  MapServerStandIn server;
  byte[] chart;
  String crc;

  @Before
  public void startServer() throws Exception {
    File folder = Files.createTempDirectory("charts").toFile();
    chart = Files.readAllBytes(new File(CpNvApp.fileDir, "a000002.navipack").toPath());
    // The file is served as 2.navipack, matching download id 2.
    Files.write(new File(folder, "2.navipack").toPath(), chart);
    CRC32 c = new CRC32();
    c.update(chart);
    crc = Long.toHexString(c.getValue());
    // Port 0 lets the system choose a free port, which port() then reports for the proxy setting.
    server = new MapServerStandIn(0, folder);
    new Thread(server).start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(server.port()));
  }

  @After
  public void stopServer() throws Exception {
    // Clearing the host is enough, since without http.proxyHost the port property is not used.
    System.clearProperty("http.proxyHost");
    server.close();
  }

  JSONObject download(String id, int bytes, String crc) throws Exception {
    get("/download/" + id + "%201%20" + bytes + "%20" + crc);
    return state(0);
  }

  // polls the download status until it has state s
  JSONObject state(int s) throws Exception {
    JSONObject st = new JSONObject(get("/download/0"));
    // Polls up to 100 times, 100 ms apart (about 10 s), and returns the last state even if s was
    // never reached, so the caller's assertions report the failure.
    for (int i = 0; i < 100 && st.getInt("s") != s; i++) {
      Thread.sleep(100);
      st = new JSONObject(get("/download/0"));
    }
    return st;
  }

  @Test
  public void downloadedChartIsServedOnceSwitchedTo() throws Exception {
    // In the reply, s is the state, e the error code, b the bytes received and id the chart.
    JSONObject st = download("2", chart.length, crc);
    assertEquals(0, st.getInt("e"));
    assertEquals(chart.length, st.getInt("b"));
    assertEquals(2, st.getInt("id"));
    // The finished download is saved as A000002.navipack and can then be opened as the chart
    // database.
    assertEquals("000", get("/getSetState/chartdb=A000002.navipack"));
    assertEquals("image/png", call("GET", "/getTile/osm/1/0/1", null).type());
  }

  @Test
  public void wrongCrcLeavesNoFile() throws Exception {
    // A checksum mismatch gives e -5 and leaves neither the final file nor the temp file behind.
    assertEquals(-5, download("2", chart.length, "1234").getInt("e"));
    assertFalse(new File(CpNvApp.fileDir, "A000002.navipack").exists());
    assertFalse(new File(CpNvApp.fileDir, "N000002.temp").exists());
  }

  @Test
  public void downloadCutShortResumes() throws Exception {
    // A 1000-byte temp file already exists, so the app asks the server to start at offset 1000.
    Files.write(new File(CpNvApp.fileDir, "N000002.temp").toPath(), Arrays.copyOf(chart, 1000));
    assertEquals(0, download("2", chart.length, crc).getInt("e"));
    assertEquals(1000, server.lastOffset);
    assertEquals(chart.length, new File(CpNvApp.fileDir, "A000002.navipack").length());
  }

  @Test
  public void cancelEndsTheDownload() throws Exception {
    get("/download/2%201%20" + (chart.length + 1) + "%20" + crc);
    state(2);
    assertEquals(3, new JSONObject(get("/download/**")).getInt("s"));
    assertEquals(-7, state(0).getInt("e"));
  }
}
