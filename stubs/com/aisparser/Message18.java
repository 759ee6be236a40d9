package com.aisparser;

/* Stand-in for the AIS parser library: type 18, class B position report. */
public class Message18 extends Message {
  public void parse(Sixbit b) {
    header(b);
    b.get(8);
    sog = (int) b.get(10);
    b.get(1);
    position(b);
    cog = (int) b.get(12);
    true_heading = (int) b.get(9);
  }
}
