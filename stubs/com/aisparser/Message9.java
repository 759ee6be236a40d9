package com.aisparser;

/* Stand-in for the AIS parser library: type 9, SAR aircraft position report. */
public class Message9 extends Message {
  public void parse(Sixbit b) {
    header(b);
    b.get(12); // altitude
    sog = (int) b.get(10);
    b.get(1);
    position(b);
    cog = (int) b.get(12);
  }
}
