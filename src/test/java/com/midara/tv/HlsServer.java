package com.midara.tv;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A small HLS origin on 127.0.0.1: a master playlist (English audio in the variant, a German
 * rendition, English subtitles), media playlists of four 2 s AAC segments (VOD, also at "/stream"),
 * a live playlist (no ENDLIST) and a live one whose segment is not a stream. Other paths answer
 * 404. Logs each request as "path user-agent x-token". While down, it closes each connection
 * unanswered.
 */
final class HlsServer implements AutoCloseable {
  final Map<String, byte[]> files = new ConcurrentHashMap<>();
  final List<String> requests = new CopyOnWriteArrayList<>();
  volatile boolean down;
  private final HttpServer server;

  HlsServer() throws Exception {
    put("/master.m3u8", "#EXTM3U\n"
        + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",NAME=\"English\",CHANNELS=\"2\",DEFAULT=YES,"
        + "AUTOSELECT=YES\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"de\",NAME=\"Deutsch\",CHANNELS=\"2\","
        + "AUTOSELECT=YES,URI=\"vod.m3u8\"\n"
        + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"en\",NAME=\"Subs\",DEFAULT=YES,AUTOSELECT=YES,"
        + "URI=\"subs.m3u8\"\n#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\",AUDIO=\"a\",SUBTITLES=\"s\"\n"
        + "vod.m3u8\n");
    put("/vod.m3u8", playlist(0, true));
    put("/stream", playlist(0, true));
    put("/live.m3u8", playlist(0, false));
    put("/subs.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:8\n#EXTINF:8,\nsubs.vtt\n#EXT-X-ENDLIST\n");
    put("/subs.vtt", "WEBVTT\n\n00:00.000 --> 00:08.000\nHallo\n");
    put("/junk.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\njunk.ts\n");
    files.put("/junk.ts", new byte[2048]);
    // 86 ADTS frames (AAC LC, 44.1 kHz, stereo) of 1024 samples each: 2 s.
    byte[] aac = {0x21, 0x00, 0x49, (byte) 0x90, 0x02, 0x19, 0x00, 0x23, (byte) 0x80};
    int len = 7 + aac.length;
    ByteArrayOutputStream seg = new ByteArrayOutputStream();
    for (int f = 0; f < 86; f++) {
      seg.write(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | len >> 11), (byte) (len >> 3),
          (byte) ((len & 7) << 5 | 0x1F), (byte) 0xFC}, 0, 7);
      seg.write(aac, 0, aac.length);
    }
    files.put("/a.aac", seg.toByteArray());
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      requests.add(path + " " + ex.getRequestHeaders().getFirst("User-Agent") + " "
          + ex.getRequestHeaders().getFirst("X-Token"));
      if (down) { ex.close(); return; }
      byte[] body = files.get(path);
      ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) ex.getResponseBody().write(body);
      ex.close();
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  /** Four segments from a media sequence number; without the end tag the playlist is live. */
  static String playlist(int sequence, boolean end) {
    return "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n"
        + "#EXTINF:2,\na.aac\n".repeat(4) + (end ? "#EXT-X-ENDLIST\n" : "");
  }

  void put(String path, String body) {
    files.put(path, body.getBytes(StandardCharsets.UTF_8));
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** A URL on a port nobody listens on. */
  static String closedUrl() throws Exception {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return "http://127.0.0.1:" + s.getLocalPort() + "/x.m3u8";
    }
  }

  @Override public void close() {
    server.stop(0);
  }
}
