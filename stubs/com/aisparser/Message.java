package com.aisparser;

/*
 * Stand-in for the AIS parser library: the fields that the message types share, in the raw units
 * of ITU-R M.1371 (positions in 1/10000 minute, sog in 1/10 knot, cog in 1/10 degree).
 */
abstract class Message {
  int userid, latitude, longitude, sog, cog, true_heading, ship_type, dim_bow, dim_stern, dim_port, dim_starboard;
  String name;

  // message id and repeat indicator, then the MMSI
  void header(Sixbit b) {
    b.get(8);
    userid = (int) b.get(30);
  }

  void position(Sixbit b) {
    longitude = b.signed(28);
    latitude = b.signed(27);
  }

  void dims(Sixbit b) {
    dim_bow = (int) b.get(9);
    dim_stern = (int) b.get(9);
    dim_port = (int) b.get(6);
    dim_starboard = (int) b.get(6);
  }

  public int userid() { return userid; }
  public int latitude() { return latitude; }
  public int longitude() { return longitude; }
  public int sog() { return sog; }
  public int cog() { return cog; }
  public int true_heading() { return true_heading; }
  public String name() { return name; }
  public int ship_type() { return ship_type; }
  public int dim_bow() { return dim_bow; }
  public int dim_stern() { return dim_stern; }
  public int dim_port() { return dim_port; }
  public int dim_starboard() { return dim_starboard; }
}
