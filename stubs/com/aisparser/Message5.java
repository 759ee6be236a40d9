package com.aisparser;

/* Stand-in for the AIS parser library: type 5, class A static and voyage data. */
public class Message5 extends Message {
  String callsign, dest;
  int eta, draught;

  public void parse(Sixbit b) {
    header(b);
    b.get(32); // AIS version, IMO number
    callsign = b.text(7);
    name = b.text(20);
    ship_type = (int) b.get(8);
    dims(b);
    b.get(4); // position fix type
    eta = (int) b.get(20);
    draught = (int) b.get(8);
    dest = b.text(20);
  }

  public String callsign() { return callsign; }
  public String dest() { return dest; }
  public int eta() { return eta; }
  public int draught() { return draught; }
}
