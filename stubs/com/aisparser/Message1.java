package com.aisparser;

/* Stand-in for the AIS parser library: types 1-3, class A position report. */
public class Message1 extends Message {
  int nav_status, rot;

  public void parse(Sixbit b) {
    header(b);
    nav_status = (int) b.get(4);
    rot = (int) b.get(8);
    sog = (int) b.get(10);
    b.get(1);
    position(b);
    cog = (int) b.get(12);
    true_heading = (int) b.get(9);
  }

  public int nav_status() { return nav_status; }
  public int rot() { return rot; }
}
