package com.aisparser;

/*
 * Stand-in for the AIS parser library: one NMEA 0183 sentence and its checksum.
 */
public class Nmea {
  String line;

  public void init(String line) {
    this.line = line;
  }

  // 0 when the XOR of the characters between '$' or '!' and '*' equals the hex digits after '*';
  // a missing line has no good checksum
  public int checkChecksum() {
    if (line == null) return 1;
    int star = line.indexOf('*');
    if (line.isEmpty() || (line.charAt(0) != '$' && line.charAt(0) != '!') || star < 0 || line.length() < star + 3) return 1;
    int sum = 0;
    for (int i = 1; i < star; i++) sum ^= line.charAt(i);
    try {
      return Integer.parseInt(line.substring(star + 1, star + 3), 16) == sum ? 0 : 2;
    } catch (NumberFormatException e) {
      return 3;
    }
  }
}
