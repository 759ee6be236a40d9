/*
 * Reads NMEA 0183 text lines from a TCP host and port (source 1) or from paired Bluetooth serial
 * devices (source 2) on a background thread, and turns them into shared navigation state. runNmea
 * keeps at most one reader in CpNvApp.nmea, stopping the old one (clear forEver, close its
 * sockets, poll stat) before starting a new one when host, port or source change. Each line goes
 * through ProcessNmea, which sends '!' AIS sentences through the Vdm reassembler to proc_ais and
 * checksum-valid '$' sentences to proc_nmea. proc_nmea updates own-ship position, speed, course,
 * depth and wind in CpNvApp, with speeds in m/s. proc_ais formats each target as a bracketed array
 * with Mercator coordinates and appends it to CpNvApp.aisEntry under CpNvApp.lck.
 */
package com.pritevik.classic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import com.aisparser.Message1;
import com.aisparser.Message18;
import com.aisparser.Message19;
import com.aisparser.Message21;
import com.aisparser.Message24;
import com.aisparser.Message4;
import com.aisparser.Message5;
import com.aisparser.Message9;
import com.aisparser.Nmea;
import com.aisparser.Vdm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Extends Activity, but runNmea creates it with new and runs it as a Runnable on its own thread.
 */
public class CpNmea extends Activity implements Runnable {
   // BlueTooth Insecure UUID:
   private static final UUID MY_UUID_INSECURE =
   UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

   /**
    * proc_ais is only called once add returns 0, and then reads msgid and sixbit from this object,
    * so it must persist across lines.
    */
   Vdm vdm_message = new Vdm();
   Nmea nmea_message = new Nmea();
   String nmea_host = null;
   int nmea_port = 0;
   int nmea_source = 0;
   Socket tcpSocket = null;
   BluetoothSocket blueSocket = null;
   /**
    * Cleared by runNmea from another thread to stop the loops in run and blueTooth; volatile so
    * the reader thread sees the change.
    */
   volatile boolean forEver = true;
   /**
    * 1 while a connected stream is being read, 0 otherwise; runNmea polls it to wait for the old
    * reader. Static, so it is shared by every instance.
    */
   static volatile int stat = 0;

   /**
    * UTC seconds from the last message 4; stamped into every later AIS array and 0 until one
    * arrives.
    */
   long      aistime = 0;
   /**
    * Kept across calls so message 24 parts build up; it is output only when flags() reaches 3 and
    * then cleared.
    */
   Message24 msg24 = new Message24();
   static final double MERC_SPHERE_BASE = 4.0030178618589394E07;
   /**
    * Output of pos2merc, reused by every proc_ais call on the reader thread.
    */
   CpXY p = new CpXY();

   CpNmea(String host, int port, int source) {
      nmea_host = host;
      nmea_port = port;
      nmea_source = source;
   }

   /**
    * Blocks the caller in 1-second steps until the old reader stops. With nmeaSource 0 the old
    * reader is stopped and none is started, leaving CpNvApp.nmea null.
    */
   static void runNmea() {
      if (CpNvApp.nmea != null) {
         if (!java.util.Objects.equals(CpNvApp.nmea.nmea_host, CpNvApp.nmeaHost) ||
             CpNvApp.nmea.nmea_source != CpNvApp.nmeaSource ||
             CpNvApp.nmea.nmea_port != CpNvApp.nmeaPort ||
             CpNvApp.nmeaSource == 0) {
            // The reader thread is told to stop and its socket is closed, so that a read on a silent
            // source ends, and the caller blocks until it leaves its read loop.
            CpNvApp.nmea.forEver = false;
            // For a Bluetooth reader tcpSocket may be null; the resulting exception is swallowed,
            // as for blueSocket below.
            try { CpNvApp.nmea.tcpSocket.close(); } catch (Exception e) {};
            try { CpNvApp.nmea.blueSocket.close(); } catch (Exception e) {};
            while (CpNmea.stat > 0) {
               try { Thread.sleep(1000); }
               catch (Exception e) {};
            }
            CpNvApp.nmea = null;
         } else {
            // A reader for the same host, port and source is already running and the source is
            // non-zero, so nothing is restarted.
            return;
         }
      }
      // Source 1 is TCP and source 2 Bluetooth; any other value starts nothing.
      if (CpNvApp.nmeaSource == 1) {
         CpNvApp.nmea = new CpNmea(CpNvApp.nmeaHost, CpNvApp.nmeaPort, 1);
         new Thread(CpNvApp.nmea).start();
      }
      if (CpNvApp.nmeaSource == 2) {
         CpNvApp.nmea = new CpNmea(CpNvApp.nmeaHost, CpNvApp.nmeaPort, 2);
         new Thread(CpNvApp.nmea).start();
      }
   }

   // Bluetooth
   int blueTooth () {
      // Returns 0 without a Bluetooth adapter, otherwise 1 after trying each bonded device in
      // turn.
      BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (bluetoothAdapter == null) return 0;

      // Paired devices:
      Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
      if (devices.size() > 0) {
         for (BluetoothDevice device : devices) {
            Log.d("pritevik", device.getName());
            try {
               // Stored in blueSocket as well so runNmea can close it from another thread and end
               // a blocking readLine.
               BluetoothSocket soc=blueSocket=device.createRfcommSocketToServiceRecord(MY_UUID_INSECURE);
               soc.connect();
               BufferedReader reader = new BufferedReader(new InputStreamReader(soc.getInputStream()));
               // cnt counts consecutive lines with a bad checksum; after 60 the device is given
               // up. A valid line resets cnt and switches to streaming every line until end of
               // stream or stop.
               for (int cnt=0; cnt<60 && forEver==true;) {
                  String line = reader.readLine();
                  nmea_message.init(line);
                  stat = 1;
                  if (nmea_message.checkChecksum() == 0) {
                     cnt = 0;
                     ProcessNmea (line);
                     while (forEver) {
                        line = reader.readLine();
                        if (line == null) break;
                        ProcessNmea (line);
                     }
                  } else cnt++;
                  stat = 0;
               }
               soc.close();
            }
            catch (Exception e) {
               Log.d("pritevik", e.toString());
               stat = 0;
               try { blueSocket.close(); } catch (Exception z) {/* ignore */};
               try {
                  // Pause before trying the next paired device.
                  Thread.sleep(3000); // Sleep on error
               } catch (Exception z) {/* ignore */};
            }
         }
      }
  return 1;
  }

   /**
    * Host and port come from CpNvApp at each connect, not from the fields. After each session ends
    * or fails, it waits 3 seconds and reconnects while forEver is set.
    */
   public void run() {
      while (forEver) {
         try {
            if (nmea_source == 1) {
               tcpSocket = new Socket(CpNvApp.nmeaHost, CpNvApp.nmeaPort);
               BufferedReader reader = new BufferedReader(new InputStreamReader(tcpSocket.getInputStream()));
               stat = 1;
               while (forEver) {
                  String line = reader.readLine();
                  if (line == null) break;
                  ProcessNmea (line);
               }
               stat = 0;
               tcpSocket.close();
            }
            if (nmea_source == 2) blueTooth();

         }
         catch (Exception e) {
            Log.e("pritevik", "CpNmea.run: " + e);
            stat = 0;
            try { tcpSocket.close(); } catch (Exception z) {/* ignore */};
         }

         if (forEver) {
            try {
               Thread.sleep(3000); // Sleep on error
            } catch (Exception z) {/* ignore */};
         }
      }
   }

   /**
    * Stamps loctime in seconds for every line, even an empty one, before dispatching on the first
    * character.
    */
   void ProcessNmea (String line) {
      CpNvApp.loctime = new Date().getTime() / 1000;
      line = line.trim();
      if (line.length() == 0) return;

      if (line.charAt(0)=='!') {
         try {
            if (vdm_message.add(line)==0) proc_ais(line);
         }
         catch (Exception e) {
            Log.d("pritevik", e.toString());
         }
      }
      if (line.charAt(0)=='$') {
         nmea_message.init(line);
         if (nmea_message.checkChecksum()==0) proc_nmea(line);
      }
   }

   // AIS positions are in 1/10000 minute
   void pos2merc (long lat1000, long lon1000, CpXY p) {
      p.lat = (int)(lat1000 / (60*10000));
      p.lat += (lat1000 - p.lat*60.0*10000.0) / (60.0*10000.0);

      p.lon = (int)(lon1000 / (60*10000));
      p.lon += (lon1000 - p.lon*60.0*10000.0) / (60.0*10000.0);

      p.X = (int)((p.lon+180.0)/360.0 * MERC_SPHERE_BASE);
      p.Y = (int)((1.0 - Math.log(Math.tan(p.lat*Math.PI/180.0) +
                       1.0/Math.cos(p.lat*Math.PI/180.0)) / Math.PI) / 2.0 * MERC_SPHERE_BASE);
   }

   /**
    * AIS text is padded with '@', which becomes spaces trimmed away before JSON escaping.
    */
   StringBuilder nmeaEscStr(String s) {
      s=s.replace('@',' ');
      s=s.trim();
      return CpWebData.jsonEscape(s);
   }

   /**
    * Converts ddmm.mmmm to decimal degrees by scaling the minutes fraction by 100/60. Example:
    * "4807.038" gives 48.07038, then 48 + 0.07038 × 1.6667 = 48.1173; "S" negates. An empty field
    * throws NumberFormatException to the caller's catch.
    */
   double gps2floatY (String val1, String val2) {
      double value = Double.parseDouble(val1) / 100.0;
      double valueInt = Math.floor(value);
      value = valueInt + (value-valueInt) * 1.66666666667;
      if (val2.contentEquals("S")) value *= -1;
      return value;
   }

   /**
    * Same conversion for dddmm.mmmm longitude; "W" negates.
    */
   double gps2floatX (String val1, String val2) {
      double value = Double.parseDouble(val1) / 100.0;
      double valueInt = Math.floor(value);
      value = valueInt + (value-valueInt) * 1.66666666667;
      if (val2.contentEquals("W")) value *= -1;
      return value;
   }

   /**
    * utc is hhmmss and utc_date ddmmyy with 2000 added to the year; returns epoch seconds, or 0 if
    * either string is short or not numeric. Milliseconds left in the Calendar are dropped by the
    * division.
    */
   long gpsTime (String utc, String utc_date) {
      try {
         Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
         calendar.set(Integer.parseInt(utc_date.substring(4, 6))+2000,
                      Integer.parseInt(utc_date.substring(2, 4))-1,
                      Integer.parseInt(utc_date.substring(0, 2)),
                      Integer.parseInt(utc.substring(0, 2)),
                      Integer.parseInt(utc.substring(2, 4)),
                      Integer.parseInt(utc.substring(4, 6)));
         return calendar.getTimeInMillis() / 1000;
      } catch (Exception e) {
         Log.d("pritevik", e.toString());
         return 0;
      }
   }

   /**
    * Position sentences are used only when gpsSource is 1; depth and wind are taken from any
    * source. The checksum stays attached to the last split field.
    */
   void proc_nmea(String line) {
      String[] parts = line.split(",");
      long now = new Date().getTime() / 1000;
      try {
         if (parts[0].endsWith("RMC") && parts.length>=12 && CpNvApp.gpsSource==1) {
            // A status other than "A" clears fix and skips the position update.
            if (!parts[2].contentEquals("A")) {
               CpNvApp.fix=0;
               return;
            }
            CpNvApp.latY = gps2floatY(parts[3], parts[4]);
            CpNvApp.lonX = gps2floatX(parts[5], parts[6]);
            // Knots to m/s.
            CpNvApp.sog = Double.parseDouble(parts[7]) * 0.514444;
            // The course is empty while stationary; the last one is kept.
            if (!parts[8].isEmpty()) CpNvApp.cog = Double.parseDouble(parts[8]);
            CpNvApp.navtime = gpsTime (parts[1], parts[9]);
            CpNvApp.lastfix = now;
            CpNvApp.userdata.recordTrack();
            if (CpNvApp.fix==0) CpNvApp.fix=1; // 1=GPS pos
         }
         else if (parts[0].endsWith("GGA") && parts.length>=15 && CpNvApp.gpsSource==1) {
            // Quality other than 1 or 2 clears fix; otherwise fix takes field 7 and accuracy field
            // 8.
            if (!parts[6].contentEquals("1") && !parts[6].contentEquals("2")) { // 1=GPS pos, 2=DGPS
               CpNvApp.fix=0;
               return;
            }
            CpNvApp.fix = Integer.parseInt(parts[7],10);
            CpNvApp.accuracy = Float.parseFloat(parts[8]);
         }
         else if (parts[0].endsWith("HDG") && parts.length>3 && CpNvApp.gpsSource==1) CpNvApp.hdg = Double.parseDouble(parts[1]);
         else if (parts[0].endsWith("DPT") && parts.length>3 && Double.parseDouble(parts[2])>0) {
            CpNvApp.dpt = Double.parseDouble(parts[1]) + Double.parseDouble(parts[2]);
            CpNvApp.lastdpt = now;
         }
         else if (parts[0].endsWith("DBS") && parts.length>3) {
            CpNvApp.dpt = Double.parseDouble(parts[3]);
            CpNvApp.lastdpt = now;
         }
         else if (parts[0].endsWith("MWV") && parts.length>3) {
            CpNvApp.wdir = Double.parseDouble(parts[1]);
            CpNvApp.wspd = Double.parseDouble(parts[3]);
            if (parts[4].charAt(0)=='K') CpNvApp.wspd *= 0.27777753803613333; // km/h to m/s
            if (parts[4].charAt(0)=='N') CpNvApp.wspd *= 0.514444;            // knots to m/s
            if (parts[4].charAt(0)=='S') CpNvApp.wspd *= 0.44703961417318716; // mph to m/s
            CpNvApp.lastmwv = now;
         }
         // Runs after every valid '$' sentence: depth or wind older than 60 seconds becomes -100.
         // Example: lastdpt 100 and now 161 gives 160 < 161, so dpt = -100.
         if (CpNvApp.lastdpt + 60 < now) CpNvApp.dpt=-100;
         if (CpNvApp.lastmwv + 60 < now) CpNvApp.wspd=-100;
         if (CpNvApp.lastmwv + 60 < now) CpNvApp.wdir=-100;
      } catch (Exception e) {
         Log.d("pritevik", line + " " + e.toString());
      }
   }

   /**
    * Each array starts with userid, msgid, aistime, X, Y; fields after that depend on msgid.
    * Unhandled ids, parse errors or an incomplete message 24 leave sb empty, so nothing is
    * appended.
    */
   void proc_ais (String line) {
      int msgid = vdm_message.msgid();
      StringBuilder sb = new StringBuilder();
      Formatter f = new Formatter(sb);

      try {
         if (msgid == 1 || msgid == 2 || msgid == 3) {
            Message1 m = new Message1();
            m.parse (vdm_message.sixbit());
            pos2merc (m.latitude(), m.longitude(), p);
            // Values from 128 are read as a signed byte, so 254 becomes -2 and 128 (no turn
            // information) -128.
            int rot = m.rot(); if (rot>=128) rot-=256;
            f.format("[%d,%d,%d,%d,%d,%d,%d,%d,%d,%d]",m.userid(),msgid,aistime,p.X,p.Y,m.sog(),m.cog(),m.true_heading(),rot,m.nav_status());
            // The own vessel is recognised by a remembered aisuserid or a "!AIVDO" sentence; it
            // becomes the ship position only when gpsSource is 2.
            if (CpNvApp.aisuserid == m.userid() || line.startsWith("!AIVDO")) {
               if (CpNvApp.gpsSource==2) {
                  CpNvApp.aisuserid = m.userid();
                  CpNvApp.latY = p.lat;
                  CpNvApp.lonX = p.lon;
                  // sog is in tenths of a knot, so ×0.0514444 gives m/s; cog is in tenths of a
                  // degree.
                  CpNvApp.sog = m.sog() * 0.0514444444;
                  CpNvApp.cog = (double) m.cog() / 10;
                  CpNvApp.hdg = m.true_heading();
                  CpNvApp.fix = 800; // VDO
                  CpNvApp.rot = rot;
                  CpNvApp.lastfix = new Date().getTime() / 1000;
                  CpNvApp.userdata.recordTrack();
               }
            }
         }
         else if (msgid == 4) {
            Message4 m = new Message4();
            m.parse (vdm_message.sixbit());
            pos2merc (m.latitude(), m.longitude(), p);

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.set(m.utc_year(), m.utc_month()-1, m.utc_day(),
                m.utc_hour(), m.utc_minute(), m.utc_second());
            // A base station's UTC time becomes aistime for later arrays and also sets navtime.
            aistime = calendar.getTimeInMillis()/1000;
            CpNvApp.navtime = aistime;
            f.format("[%d,%d,%d,%d,%d]",m.userid(),msgid,aistime,p.X,p.Y);
         }
         else if (msgid == 5) {
            Message5 m = new Message5();
            m.parse (vdm_message.sixbit());
            // Static voyage data has no position, so X and Y are written as 0.
            f.format("[%d,%d,%d,%d,%d,%s,%s,%d,%s,%d,%d,%d,%d,%d,%d]",
               m.userid(),msgid,aistime,0,0,nmeaEscStr(m.callsign()),nmeaEscStr(m.name()),m.ship_type(),
               nmeaEscStr(m.dest()),m.eta(),m.dim_bow(),m.dim_stern(),m.dim_port(),m.dim_starboard(),m.draught());
         }
         else if (msgid == 9) {
            Message9 m = new Message9();
            m.parse (vdm_message.sixbit());
            pos2merc (m.latitude(), m.longitude(), p);
            // Heading 511, rate of turn -128 and status 0 are fixed fill values for message 9.
            f.format("[%d,%d,%d,%d,%d,%d,%d,%d,%d,%d]",
               m.userid(),msgid,aistime,p.X,p.Y,m.sog(),m.cog(),511,-128,0);
         }
         else if (msgid == 18) {
            Message18 m = new Message18();
            m.parse (vdm_message.sixbit());
            pos2merc (m.latitude(), m.longitude(), p);
            // Rate of turn -128 and status 15 are fixed fill values for message 18.
            f.format("[%d,%d,%d,%d,%d,%d,%d,%d,%d,%d]",
               m.userid(),msgid,aistime,p.X,p.Y,m.sog(),m.cog(),m.true_heading(),-128,15);

            if ((CpNvApp.aisuserid == m.userid() || line.startsWith("!AIVDO")) && CpNvApp.gpsSource==2) {
               CpNvApp.aisuserid = m.userid();
               CpNvApp.latY = p.lat;
               CpNvApp.lonX = p.lon;
               CpNvApp.sog = m.sog() * 0.0514444444;
               CpNvApp.cog = (double) m.cog() / 10;
               CpNvApp.hdg = m.true_heading();
               CpNvApp.fix = 800; // VDO
               CpNvApp.rot = -128;
               CpNvApp.lastfix = new Date().getTime() / 1000;
               CpNvApp.userdata.recordTrack();
            }
         }
         else if (msgid == 19) {
            Message19 m = new Message19();
            m.parse (vdm_message.sixbit());
            pos2merc (m.latitude(), m.longitude(), p);
            // Callsign and destination are empty, ETA 0 and draught -1, keeping the same 15-field
            // layout as message 5.
            f.format("[%d,%d,%d,%d,%d,%s,%s,%d,%s,%d,%d,%d,%d,%d,%d]",
               m.userid(),msgid,aistime,p.X,p.Y,nmeaEscStr(""),nmeaEscStr(m.name()),m.ship_type(),
               nmeaEscStr(""),0,m.dim_bow(),m.dim_stern(),m.dim_port(),m.dim_starboard(),-1);
         }
         else if (msgid == 21) {
            Message21 m = new Message21();
            m.parse (vdm_message.sixbit());
            pos2merc (m.latitude(), m.longitude(), p);
            f.format("[%d,%d,%d,%d,%d,%s,%s,%d,%s,%d,%d,%d,%d,%d,%d]",
               m.userid(),msgid,aistime,p.X,p.Y,nmeaEscStr(""),nmeaEscStr(m.name()),m.aton_type(),
               nmeaEscStr(""),0,m.dim_bow(),m.dim_stern(),m.dim_port(),m.dim_starboard(),-1);
         }
         else if (msgid == 24) {
            msg24.parse (vdm_message.sixbit());
            if (msg24.flags()==3) {
               f.format("[%d,%d,%d,%d,%d,%s,%s,%d,%s,%d,%d,%d,%d,%d,%d]",
                  msg24.userid(),msgid,aistime,0,0,
                  nmeaEscStr(msg24.callsign()),
                  nmeaEscStr(msg24.name()),msg24.ship_type(),
                  nmeaEscStr(msg24.vendor_id()),0,msg24.dim_bow(),msg24.dim_stern(),
                  msg24.dim_port(), msg24.dim_starboard(),-1);
               msg24.clear();
               Log.d("pritevik", sb.toString());
            }
         }
      } catch (Exception e) {
          Log.d("pritevik", "parseAIS: " +  e + " " + line + " " + msgid);
      }

      // aisEntry is shared with other threads through lck; arrays are comma-separated, with no
      // comma before the first.
      CpNvApp.lck.lock();
      if (sb.length()>0) {
         if (CpNvApp.aisEntry.length()>0) CpNvApp.aisEntry.append(',');
         CpNvApp.aisEntry.append(sb);
      }
      CpNvApp.lck.unlock();
   }

   /**
    * Empty; results of started activities are ignored.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
