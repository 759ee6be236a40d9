package com.aisparser;

/*
 * Stand-in for the AIS parser library: reads fields from the 6-bit armoured payload in order.
 */
public class Sixbit {
  private final byte[] bits;
  private int pos;

  Sixbit(String payload, int fill) {
    bits = new byte[Math.max(0, payload.length() * 6 - fill)];
    for (int i = 0; i < bits.length; i++) {
      int v = payload.charAt(i / 6) - 48;
      if (v > 40) v -= 8;
      bits[i] = (byte) ((v >> (5 - i % 6)) & 1);
    }
  }

  // the next n bits as an unsigned value; throws past the end of the payload
  long get(int n) {
    if (pos + n > bits.length) throw new IllegalArgumentException("AIS payload too short");
    long v = 0;
    for (int i = 0; i < n; i++) v = (v << 1) | bits[pos++];
    return v;
  }

  int signed(int n) {
    long v = get(n);
    return (int) (v >= 1L << (n - 1) ? v - (1L << n) : v);
  }

  // n six-bit characters, '@' padding kept
  String text(int n) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n; i++) {
      int c = (int) get(6);
      sb.append((char) (c < 32 ? c + 64 : c));
    }
    return sb.toString();
  }
}
