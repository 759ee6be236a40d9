package com.aisparser;

/* Stand-in for the AIS parser library: type 21, aid-to-navigation report. */
public class Message21 extends Message {
  int aton_type;

  public void parse(Sixbit b) {
    header(b);
    aton_type = (int) b.get(5);
    name = b.text(20);
    b.get(1);
    position(b);
    dims(b);
  }

  public int aton_type() { return aton_type; }
}
