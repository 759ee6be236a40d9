package mapserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the map server's download endpoint: answers
 * /ajax2.php?download=<id>&v=<version>&p=<offset>&u=0 with the bytes of <folder>/<id>.navipack
 * from the offset on. It takes the proxy form of a request line (the absolute URL), so the app
 * reaches it through http.proxyHost/http.proxyPort. Start: java mapserver.MapServerStandIn <port> <folder>
 */
public class MapServerStandIn implements Runnable {
  final ServerSocket listener;
  final File folder;
  public volatile long lastOffset = -1;

  public MapServerStandIn(int port, File folder) throws Exception {
    this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.folder = folder;
  }

  public int port() {
    return listener.getLocalPort();
  }

  public void close() throws Exception {
    listener.close();
  }

  @Override
  public void run() {
    while (!listener.isClosed()) {
      try (Socket s = listener.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = in.readLine().split(" ");
        while (!in.readLine().isEmpty()) { }
        String id = null;
        long offset = 0;
        for (String kv : new URI(request[1]).getRawQuery().split("&")) {
          String[] p = kv.split("=", 2);
          if (p[0].equals("download")) id = p[1];
          if (p[0].equals("p")) offset = Long.parseLong(p[1]);
        }
        lastOffset = offset;
        File file = new File(folder, id + ".navipack");
        OutputStream out = s.getOutputStream();
        if (!file.isFile()) {
          out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
          continue;
        }
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
          byte[] body = new byte[(int) Math.max(0, f.length() - offset)];
          f.seek(Math.min(offset, f.length()));
          f.readFully(body);
          out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
              + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
          out.write(body);
        }
      } catch (Exception e) {
        if (!listener.isClosed()) System.err.println("MapServerStandIn: " + e);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    MapServerStandIn server = new MapServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("map server stand-in on 127.0.0.1:" + server.port());
    server.run();
  }
}
