package com.aisparser;

/*
 * Stand-in for the AIS parser library: type 24, class B static data in two parts, kept across
 * calls; flags() has bit 1 once part A was parsed and bit 2 once part B was.
 */
public class Message24 extends Message {
  String callsign, vendor_id;
  int flags;

  public void parse(Sixbit b) {
    header(b);
    if (b.get(2) == 0) {
      name = b.text(20);
      flags |= 1;
    } else {
      ship_type = (int) b.get(8);
      vendor_id = b.text(7);
      callsign = b.text(7);
      dims(b);
      flags |= 2;
    }
  }

  public int flags() { return flags; }
  public void clear() { flags = 0; }
  public String callsign() { return callsign; }
  public String vendor_id() { return vendor_id; }
}
