package com.aisparser;

/* Stand-in for the AIS parser library: type 19, extended class B position report. */
public class Message19 extends Message18 {
  @Override
  public void parse(Sixbit b) {
    super.parse(b);
    b.get(10); // time stamp, spare
    name = b.text(20);
    ship_type = (int) b.get(8);
    dims(b);
  }
}
