package com.aisparser;

/*
 * Stand-in for the AIS parser library: assembles the payload of !AIVDM/!AIVDO sentences,
 * joining multi-sentence messages by sentence count, number and sequence id.
 */
public class Vdm {
  private final Nmea nmea = new Nmea();
  private final StringBuilder payload = new StringBuilder();
  private int fill, total, next;
  private String seqId;

  // 0 when a whole message is assembled, 1 while parts are missing, other values for a bad line
  public int add(String line) {
    nmea.init(line);
    if (nmea.checkChecksum() != 0) return 2;
    String[] f = line.substring(0, line.indexOf('*')).split(",", -1);
    if (f.length < 7) return 3;
    int count = Integer.parseInt(f[1]);
    int num = Integer.parseInt(f[2]);
    if (num == 1) {
      payload.setLength(0);
      total = count;
      seqId = f[3];
    } else if (num != next || count != total || !f[3].equals(seqId)) {
      next = 0;
      return 4;
    }
    payload.append(f[5]);
    fill = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
    next = num + 1;
    return num == count ? 0 : 1;
  }

  public int msgid() {
    return (int) sixbit().get(6);
  }

  public Sixbit sixbit() {
    return new Sixbit(payload.toString(), fill);
  }
}
