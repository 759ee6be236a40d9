package com.aisparser;

/* Stand-in for the AIS parser library: type 19, extended class B position report. */
public class Message19 extends Message {
  public void parse(Sixbit b) {
    header(b);
    b.get(8);
    sog = (int) b.get(10);
    b.get(1);
    position(b);
    cog = (int) b.get(12);
    true_heading = (int) b.get(9);
    b.get(10); // time stamp, spare
    name = b.text(20);
    ship_type = (int) b.get(8);
    dims(b);
  }
}
