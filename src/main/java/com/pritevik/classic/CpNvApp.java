/*
 * Holds the process-wide static state that the app's classes share: navigation values,
 * track-logging settings, NMEA and AIS source settings, chart download progress, and the language
 * and skin settings. readConfig and writeConfig keep alang, mlang, skin and versionCode in a Java
 * properties file at the path in config, so config must be set before either is called. geoDist
 * and md5 are stateless helpers.
 */
package com.pritevik.classic;

import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Shared state of the app and helpers used by all classes
 */
public class CpNvApp {
  static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

  static MainActivity theApp;
  static IInAppBillingService mService;
  static CpDatabase appdata, mapdata, userdata;
  static CpNmea nmea;
  static FileWriter nmealog;

  static volatile boolean running;
  static volatile String hostname;
  static String hostversion, appname, device, fileDir, config, settings;
  static int versionCode;
  static String alang, mlang, skin;

  // navigation status
  static double latY, lonX, sog, cog, hdg, dpt, wspd, wdir;
  static float accuracy;
  static int fix, rot, satMode;
  static long loctime, lastfix, navtime, lastdpt, lastmwv;

  // track logging
  static long logTime, logDist, lastLog;
  static int logMode;
  static double lastLonX, lastLatY;

  // NMEA source and AIS
  static int gpsIntern, gpsSource, nmeaSource, nmeaPort, aisuserid;
  static String nmeaHost;
  static final Lock lck = new ReentrantLock();
  static StringBuilder aisEntry = new StringBuilder();

  // chart download
  static volatile String downLoadString;
  static volatile int downLoadingID, downLoadingBytes, downLoadingState, downLoadingError;

  // returns the versionCode stored in the config file, 0 without one
  static int readConfig() {
    Properties p = new Properties();
    // A missing or unreadable file returns 0 before any field is touched, so alang, mlang and skin
    // keep their current values.
    try (FileInputStream in = new FileInputStream(config)) {
      p.load(in);
    } catch (Exception e) {
      return 0;
    }
    // Each key falls back to the value already in memory, so a file that lacks a key leaves that
    // setting unchanged.
    alang = p.getProperty("alang", alang);
    mlang = p.getProperty("mlang", mlang);
    skin = p.getProperty("skin", skin);
    // This runs outside the try, so a versionCode that is not a number throws
    // NumberFormatException to the caller.
    return Integer.parseInt(p.getProperty("versionCode", "0"));
  }

  static void writeConfig() {
    Properties p = new Properties();
    p.setProperty("versionCode", Integer.toString(versionCode));
    // Properties rejects null values, so alang, mlang and skin must all be set before this is
    // called; the exception would come before the try.
    p.setProperty("alang", alang);
    p.setProperty("mlang", mlang);
    p.setProperty("skin", skin);
    try (FileOutputStream out = new FileOutputStream(config)) {
      p.store(out, null);
    } catch (Exception e) {
      // Write failures are only logged, and the caller is not told.
      Log.d("pritevik", e.toString());
    }
  }

  // great circle distance in metres
  static double geoDist(double lonX, double latY, double lastLonX, double lastLatY) {
    double dLat = Math.toRadians(latY - lastLatY);
    double dLon = Math.toRadians(lonX - lastLonX);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
      Math.cos(Math.toRadians(latY)) * Math.cos(Math.toRadians(lastLatY)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    // Haversine with an earth radius of 6371000 m. For example, 0.0001 degrees of longitude at
    // latitude 54.3 is 11.12 m times cos 54.3 (0.584), about 6.5 m.
    return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }

  static String md5(String s) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8_CHARSET))) {
        // Each byte, negative ones included, becomes exactly two lowercase hex digits, so the
        // 16-byte digest gives 32 characters.
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      // Any failure yields the empty string instead of throwing.
      return "";
    }
  }
}
