package com.aisparser;

/* Stand-in for the AIS parser library: type 4, base station report. */
public class Message4 extends Message {
  int utc_year, utc_month, utc_day, utc_hour, utc_minute, utc_second;

  public void parse(Sixbit b) {
    header(b);
    utc_year = (int) b.get(14);
    utc_month = (int) b.get(4);
    utc_day = (int) b.get(5);
    utc_hour = (int) b.get(5);
    utc_minute = (int) b.get(6);
    utc_second = (int) b.get(6);
    b.get(1);
    // Stops after the position; a type 4 report also carries fix type, RAIM and radio state.
    position(b);
  }

  public int utc_year() { return utc_year; }
  public int utc_month() { return utc_month; }
  public int utc_day() { return utc_day; }
  public int utc_hour() { return utc_hour; }
  public int utc_minute() { return utc_minute; }
  public int utc_second() { return utc_second; }
}
