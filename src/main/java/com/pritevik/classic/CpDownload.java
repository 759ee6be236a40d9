/*
 * Downloads a data pack on a background thread into a temp file, resuming from any bytes already
 * on disk, then checks a CRC32 and renames the file into place. Progress and control are shared
 * through static CpNvApp fields: download() sets state 1 and starts the thread, run() sets 2 while
 * working and 0 when finished, and getStat() reports id, bytes, state and error and can request
 * cancellation by setting state 3. Failures show as negative downLoadingError codes. The storage
 * helpers report space in MiB.
 */
package com.pritevik.classic;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.zip.CRC32;

public class CpDownload implements Runnable {
  /**
   * str holds four space-separated fields: pack id, version, total byte count and the expected
   * CRC32 in hex.
   */
  public static void download(String str) {
    CpNvApp.downLoadString = str;
    CpNvApp.downLoadingBytes = 0;
    CpNvApp.downLoadingState = 1;
    new Thread(new CpDownload()).start();
  }

  public static CpWebData getStat(String u) {
    // "**" sets state 3, which stops the transfer loops and makes run() finish with error -7.
    if (u.compareTo("**")==0) CpNvApp.downLoadingState=3;
    String str = String.format(Locale.US, "{\"id\":%d,\"b\":%d,\"s\":%d,\"e\":%d}", CpNvApp.downLoadingID, CpNvApp.downLoadingBytes, CpNvApp.downLoadingState, CpNvApp.downLoadingError);
    return new CpWebData(str, 5, 200);
  }

  public static long getAvailableInternalStorage() {
    StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
    // Before API 18 the block count is widened to long before multiplying, so large volumes do not
    // overflow int.
    long availableSpace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getAvailableBytes() : (long) stat.getAvailableBlocks() * stat.getBlockSize();
    return availableSpace / 1048576;
  }

  public static long getTotalInternalStorage() {
    StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
    long totalSpace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getTotalBytes() : (long) stat.getBlockCount() * stat.getBlockSize();
    return totalSpace / 1048576;
  }

  public static long getAvailableExternalStorage() {
    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    long availableSpace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getAvailableBytes() : (long) stat.getAvailableBlocks() * stat.getBlockSize();
    return availableSpace / 1048576;
  }

  public static long getTotalExternalStorage() {
    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    long totalSpace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getTotalBytes() : (long) stat.getBlockCount() * stat.getBlockSize();
    return totalSpace / 1048576;
  }

  @Override
  public void run() {
    // Runs only after download() has set state 1, so a stray start does nothing.
    if (CpNvApp.downLoadingState != 1) return;
    try {
      CRC32 crc = new CRC32();
      CpNvApp.downLoadingState=2;
      CpNvApp.downLoadingError=0;
      CpNvApp.downLoadingBytes=0;
      String[] up = CpNvApp.downLoadString.split(" ");
      CpNvApp.downLoadingID = Integer.parseInt(up[0]);
      int version   = Integer.parseInt(up[1]);
      int maxbytes  = Integer.parseInt(up[2]);
      // Parsed as base 16, so the CRC field must be hex without a prefix.
      long expectedCrc = Long.parseLong(up[3], 16);
      int retries=0;
      // With fileDir "/d/" and id 42 the temp file is /d/N000042.temp and the final one
      // /d/A000042.navipack; path keeps the final name for the reopen below.
      String path = String.format(Locale.US, "%sN%06d.temp", CpNvApp.fileDir, CpNvApp.downLoadingID);
      File infile  = new File(path);
      path = String.format(Locale.US, "%sA%06d.navipack", CpNvApp.fileDir, CpNvApp.downLoadingID);
      File outfile = new File(path);

      byte[] buf;
      buf = new byte[128*1024];

      // resume: account for bytes of an earlier partial download
      if (infile.exists()) {
        // Feeding the existing bytes into the CRC makes the final checksum cover the whole file,
        // not just this session's part.
        InputStream in = new FileInputStream(infile);
        for (;;) {
          int l = in.read(buf,0,buf.length);
          if (l<=0) break;
          CpNvApp.downLoadingBytes+=l;
          crc.update(buf, 0, l);
        }
        in.close();
      }
      InputStream in = null;
      BufferedOutputStream bout = null;
      for (;;) {
        try {
          // Stops once maxbytes are held, on cancellation, or after a write error.
          if (!(CpNvApp.downLoadingBytes<maxbytes && CpNvApp.downLoadingState != 3 && CpNvApp.downLoadingError == 0)) break;
          // p is the byte count already held, so each request asks for the remainder after it.
          String loc = String.format(Locale.US, "http://app.mapsource.example/ajax2.php?download=%d&v=%d&p=%d&u=%d",CpNvApp.downLoadingID, version, CpNvApp.downLoadingBytes, 0);
          URL url = new URL(loc);
          in = url.openStream();
          // Opened in append mode so new data follows the bytes already in the temp file.
          bout = new BufferedOutputStream(new FileOutputStream(infile, true), 128*1024);
          for (;;) {
            int l = in.read(buf);
            if (!(l>0 && CpNvApp.downLoadingState != 3)) break;
            try {
              bout.write(buf, 0, l);
            } catch (IOException ex) {
              Log.d("pritevik", ex.toString());
              CpNvApp.downLoadingError = -4;
              break;
            }
            crc.update(buf, 0, l);
            CpNvApp.downLoadingBytes += l;
            // Any successful chunk resets the counter, so only consecutive failures count toward
            // the limit.
            retries=0;
          }
          in.close();
          bout.close();
        } catch (Exception ex) {
          Log.d("pritevik", ex.toString());
          try { in.close(); } catch (Exception e) { }
          try { bout.close(); } catch (Exception e) { }
          // After more than three consecutive failures, with a 5 second pause between them, the
          // download gives up with error -3.
          retries+=1;
          if (retries>3) {
            CpNvApp.downLoadingError=-3;
            break;
          }
          Log.d("pritevik", "sleeping");
          Thread.sleep(1000*5);
        }
      }
      // Stopping short of maxbytes skips this block, leaving the temp file for a later resume.
      if (CpNvApp.downLoadingBytes >= maxbytes) {
        if (expectedCrc==crc.getValue()) {
          // Pack 1 replaces the open application database, which is closed first and reopened
          // read-only from the new file.
          if (CpNvApp.downLoadingID == 1) {
            CpNvApp.appdata.close();
            if (outfile.exists()) outfile.delete();
            infile.renameTo(outfile);
            CpNvApp.appdata = new CpDatabase(path, true);
          } else {
            CpNvApp.mapdata.close();
            if (outfile.exists()) outfile.delete();
            infile.renameTo(outfile);
          }
          CpNvApp.downLoadingError=0;
        } else {
          // A checksum mismatch deletes the temp file, so the next attempt starts from zero.
          infile.delete();
          CpNvApp.downLoadingError=-5;
        }
      }
    } catch (Exception ex) {
      Log.d("pritevik", ex.toString());
      CpNvApp.downLoadingError=-1;
    }
    if (CpNvApp.downLoadingState == 3) CpNvApp.downLoadingError=-7;
    // Always returns to idle, which lets download() start a new transfer.
    CpNvApp.downLoadingState=0;
  }
}
