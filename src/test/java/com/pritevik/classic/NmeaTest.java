/*
 * Acts as an NMEA source for the started app. Over TCP, the test listens on loopback and the app
 * connects to it after /setNmeaMode; over Bluetooth, the shadow socket of a bonded device feeds
 * the lines. until polls /getSetHostStat as the web UI does and collects every AIS record from the
 * replies into ais, so tests can look at them after several polls. The tests check position,
 * speed, course, wind, depth, checksums, stale values, several AIS message types, the own vessel
 * from AIVDO, and the reader stopping. stopSource closes the sockets and switches the NMEA mode
 * off again.
 */
package com.pritevik.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

/* Jobs 12-14: NMEA over TCP and Bluetooth, AIS targets, through the app as it is started. */
public class NmeaTest extends AppTestBase {
  static final String TYPE1 = "!AIVDM,1,1,,A,15RTgt0PAso;90TKcjM8h6g208CQ,0";
  static final String RMC = nmea("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W");
  ServerSocket source;
  Socket client;
  OutputStream out;
  JSONArray ais = new JSONArray();

  // a sentence with its checksum
  static String nmea(String body) {
    int sum = 0;
    // The checksum is the XOR of every character after the leading $ or !, written as two
    // uppercase hex digits after *.
    for (char c : body.substring(1).toCharArray()) sum ^= c;
    return String.format("%s*%02X", body, sum);
  }

  void startTcp(int gpsSource) throws Exception {
    // Port 0 picks a free port on loopback, with a backlog of one connection.
    source = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    // The second field is the GPS source and the third selects TCP, followed by host and port; the
    // Bluetooth tests pass 2 as the third field.
    assertEquals("OK", get("/setNmeaMode/0/" + gpsSource + "/1/127.0.0.1/" + source.getLocalPort() + "/0"));
    // accept blocks until the app connects, so /setNmeaMode must already have started the reader.
    client = source.accept();
    out = client.getOutputStream();
  }

  void send(String... lines) throws Exception {
    for (String l : lines) out.write((l + "\r\n").getBytes(StandardCharsets.US_ASCII));
    out.flush();
  }

  // polls the navigation status as the web UI does, collecting the AIS records, until cond holds
  JSONObject until(Predicate<JSONObject> cond) throws Exception {
    for (int i = 0; ; i++) {
      JSONObject st = new JSONObject(post("/getSetHostStat/0/0/0/0", "{}"));
      JSONArray a = st.optJSONArray("ais");                // left out while the reader holds the lock
      for (int j = 0; a != null && j < a.length(); j++) ais.put(a.get(j));
      // Gives up after 51 polls (about 5 s) and returns the last status, so a failing wait ends in
      // an assertion rather than a hang.
      if (cond.test(st) || i == 50) return st;
      Thread.sleep(100);
    }
  }

  // a bonded GPS device; the app reads the socket that this returns
  static BluetoothSocket bondedGps() throws Exception {
    BluetoothDevice gps = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(gps).setName("GPS");
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(gps));
    // The UUID is the Serial Port Profile UUID; the shadow device hands out this socket for the
    // app to read.
    return gps.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
  }

  @After
  public void stopSource() throws Exception {
    if (client != null) client.close();
    if (source != null) source.close();
    get("/setNmeaMode/0/0/0/-/0/0");
  }

  @Test
  public void nmeaOverTcpGivesPositionFixAndWind() throws Exception {
    startTcp(1);
    send(RMC,
        nmea("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,"),
        nmea("$WIMWV,214.8,R,10.0,N,A"), nmea("$SDDBS,11.8,f,3.6,M,1.9,F"));
    // Waits on the depth because DBS is the last sentence sent, so the sentences before it have
    // been read too.
    JSONObject st = until(s -> s.optDouble("dpt") == 3.6);
    // 4807.038 N is 48 + 7.038/60 = 48.1173 degrees, and 01131.000 E is 11 + 31/60 = 11.5167
    // degrees.
    assertEquals(48.1173, st.getDouble("latY"), 1e-4);
    assertEquals(11.5167, st.getDouble("lonX"), 1e-4);
    // Knots are turned into m/s with 0.514444, so 22.4 kn is about 11.52 m/s.
    assertEquals(22.4 * 0.514444, st.getDouble("sog"), 1e-6);
    assertEquals(84.4, st.getDouble("cog"), 1e-9);
    assertEquals(8, st.getInt("fix"));
    assertEquals(214.8, st.getDouble("wdir"), 1e-9);
    assertEquals(10.0 * 0.514444, st.getDouble("wspd"), 1e-6);
    assertEquals(1, st.getInt("nmea_stat"));
    // DPT depth 12.5 plus offset 0.5 gives 13.0; the checksum 67 is written out by hand.
    send("$SDDPT,12.5,0.5,100.0*67");                   // depth plus transducer offset
    assertEquals(13.0, until(s -> s.optDouble("dpt") == 13.0).getDouble("dpt"), 0);
    long navtime = st.getLong("navtime");
    // The time 123521 is two seconds after 123519, which gives navtime + 2, and the empty course
    // field leaves the course at 84.4.
    send(nmea("$GPRMC,123521,A,4807.038,N,01131.000,E,000.0,,230394,003.1,W"));   // stationary: no course
    st = until(s -> s.optLong("navtime") == navtime + 2);
    assertEquals(navtime + 2, st.getLong("navtime"));       // the fix is taken, the last course kept
    assertEquals(84.4, st.getDouble("cog"), 1e-9);

    // Replacing the last two characters breaks the checksum, so the 50 N fix is dropped; the MWV
    // after it is valid, and its speed in M (m/s) is taken unconverted as 1.0.
    send(nmea("$GPRMC,123520,A,5000.000,N,01131.000,E,022.4,084.4,230394,003.1,W").replaceAll("..$", "00"),
        nmea("$WIMWV,100.0,R,1.0,M,A"));
    st = until(s -> s.optDouble("wdir") == 100.0);
    assertEquals(48.1173, st.getDouble("latY"), 1e-4);   // bad checksum: nothing changed
    assertEquals(1.0, st.getDouble("wspd"), 1e-9);

    // Backdating the last depth and wind times by 120 s makes them stale, so the next sentence
    // marks dpt, wspd and wdir as -100.
    CpNvApp.lastdpt = CpNvApp.lastmwv = CpNvApp.loctime - 120;
    send(nmea("$GPHDG,101.5,,,,"));
    st = until(s -> s.optDouble("dpt") == -100);
    assertEquals(-100, st.getDouble("wspd"), 0);
    assertEquals(-100, st.getDouble("wdir"), 0);
  }

  @Test
  public void aisTargetsOverTcp() throws Exception {
    startTcp(1);
    // One single-part position report and a type 5 message split over two sentences, which come
    // out as one record.
    send(nmea(TYPE1), "!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C",
        "!AIVDM,2,2,1,A,88888888880,2*25");
    until(s -> ais.length() >= 2);
    JSONArray pos = ais.getJSONArray(0);
    assertEquals(371798000, pos.getInt(0));
    assertEquals(6294146, pos.getInt(3));
    assertEquals(13851411, pos.getInt(4));
    assertEquals(123, pos.getInt(5));
    assertEquals(215, pos.getInt(7));
    assertEquals(-127, pos.getInt(8));
    JSONArray ship = ais.getJSONArray(1);
    assertEquals(351759000, ship.getInt(0));
    assertEquals("3FOF8", ship.getString(5));
    assertEquals("EVER DIADEM", ship.getString(6));
    assertEquals("NEW YORK", ship.getString(8));
    assertEquals(70, ship.getInt(7));
    assertEquals(122, ship.getInt(14));

    // The two parts of a type 24 message arrive 300 ms apart as separate sentences.
    send("!AIVDM,1,1,,A,H42O55i18tMET00000000000000,2*6D");
    Thread.sleep(300);
    send("!AIVDM,1,1,,A,H42O55lti4hhhilD3nink000?050,0*40");
    until(s -> ais.length() >= 3);
    assertEquals(3, ais.length());                         // one record once both parts came
    JSONArray b = ais.getJSONArray(2);
    assertEquals(271041815, b.getInt(0));
    assertEquals("TC6163", b.getString(5));
    assertEquals("PROGUY", b.getString(6));
    assertEquals(60, b.getInt(7));
    assertEquals(15, b.getInt(11));

    send(nmea(TYPE1.replace("0PA", "0P1")));                // rate of turn 128: no information
    until(s -> ais.length() >= 4);
    assertEquals(-128, ais.getJSONArray(3).getInt(8));
  }

  @Test
  public void ownVesselFromAivdoWhenAisIsTheGpsSource() throws Exception {
    // With GPS source 2, AIVDO reports from the own vessel set the position, giving fix 800 and
    // the own MMSI as aisuserid.
    startTcp(2);
    send(nmea(TYPE1.replace("AIVDM", "AIVDO")));
    JSONObject st = until(s -> s.optInt("fix") == 800);
    assertEquals(48.381633, st.getDouble("latY"), 1e-6);
    assertEquals(-123.395383, st.getDouble("lonX"), 1e-6);
    assertEquals(224.0, st.getDouble("cog"), 1e-9);
    assertEquals(371798000, st.getInt("aisuserid"));
  }

  @Test
  public void nmeaOverBluetoothFromABondedDevice() throws Exception {
    BluetoothSocket socket = bondedGps();
    assertEquals("OK", get("/setNmeaMode/0/1/2/-/0/0"));
    // Bytes written to the feeder become the input stream that the app reads from the socket.
    shadowOf(socket).getInputStreamFeeder().write((RMC + "\r\n").getBytes(StandardCharsets.US_ASCII));
    JSONObject st = until(s -> s.optInt("fix") == 1);
    assertEquals(48.1173, st.getDouble("latY"), 1e-4);
    assertEquals(1, st.getInt("nmea_stat"));
    shadowOf(socket).getInputStreamFeeder().close();
  }

  @Test
  public void aBluetoothStreamThatBreaksOffIsClosed() throws Exception {
    BluetoothSocket socket = bondedGps();
    assertEquals("OK", get("/setNmeaMode/0/1/2/-/0/0"));
    // The write runs on its own thread, which has finished before the status polling starts.
    Thread writer = new Thread(() -> {                      // once it has ended, a read of the stream throws
      try {
        shadowOf(socket).getInputStreamFeeder().write((RMC + "\r\n").getBytes(StandardCharsets.US_ASCII));
      } catch (java.io.IOException e) { }
    });
    writer.start();
    writer.join();
    until(s -> s.optInt("fix") == 1);
    // Once the stream has ended, the reader reports nmea_stat 0 and closes the socket.
    assertEquals(0, until(s -> s.optInt("nmea_stat") == 0).getInt("nmea_stat"));
    assertFalse(socket.isConnected());
  }

  @Test
  public void readerStopsWhileItsTcpSourceIsSilent() throws Exception {
    startTcp(1);
    until(s -> s.optInt("nmea_stat") == 1);
    assertEquals("OK", get("/setNmeaMode/0/0/0/-/0/0"));     // the source stays connected and sends nothing
    // stat is already 0 when the reply arrives, although the source neither sends nor closes.
    assertEquals(0, CpNmea.stat);
  }
}
