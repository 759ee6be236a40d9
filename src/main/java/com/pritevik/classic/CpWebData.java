/*
 * Carries one reply of the local web server: the body bytes, their length, a MIME index and the
 * HTTP status text. The String and StringBuilder constructors encode to UTF-8 and chain to the
 * byte-array constructor, and jsonEscape builds a quoted JSON string.
 */
package com.pritevik.classic;

/*
 * One reply of the local web server
 */
class CpWebData {
  byte[] data;
  int len;
  int mimeType; // index into CpWebRunner.mimetype
  String status;

  CpWebData(byte[] data, int mimeType, int status) {
    this.data = data;
    this.len = data.length;
    this.mimeType = mimeType;
    // Only 200 and 404 get their own reason phrase, so any other code, such as 403, becomes "403
    // Internal Server Error".
    this.status = status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Internal Server Error");
  }

  CpWebData(String data, int mimeType, int status) {
    this(data.getBytes(CpNvApp.UTF8_CHARSET), mimeType, status);
  }

  CpWebData(StringBuilder data, int mimeType, int status) {
    this(data.toString(), mimeType, status);
  }

  // the string as a quoted JSON string
  static StringBuilder jsonEscape(String s) {
    StringBuilder sb = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') sb.append('\\').append(c);
      else if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
      else sb.append(c);
    }
    return sb.append('"');
  }
}
