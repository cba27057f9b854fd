/*
 * Runs a small HTTP server that serves files from stubs/site and rewrites the feed URLs of every
 * RSS section so they point at it. Tests open it in try-with-resources. Feed requests then reach
 * the local files, and links inside XML files lead back to the same server.
 */
package com.caldalia;

import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappItemRSS;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves stubs/site on a free loopback port, its links moved to that port, and points every RSS
 * section at it. Close it at the end of the test.
 */
public class StubSite implements AutoCloseable {

  private final HttpServer server;
  public final String base;

  public StubSite() throws IOException {
    // Port 0 asks the system for any free port. Binding to the loopback address keeps the server
    // off other interfaces.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    base = "http://localhost:" + server.getAddress().getPort() + "/";
    server.createContext("/", exchange -> {
      // The request path is appended to stubs/site, which is resolved against the working
      // directory, so "/news.xml" maps to stubs/site/news.xml.
      File file = new File("stubs/site" + exchange.getRequestURI().getPath());
      byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
      // Only XML bodies are rewritten, so links in feeds resolve to this server. Images are served
      // byte for byte.
      if (body != null && file.getName().endsWith(".xml"))
        body = new String(body, StandardCharsets.UTF_8).replace(EncappConfig.FEED_BASE_URL, base)
            .getBytes(StandardCharsets.UTF_8);
      // A length of -1 sends no body, which fits the 404 case.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null)
        exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // This changes the shared section objects in place, and close does not undo it. Only the last
    // path segment is kept, so ".../news.xml" becomes base + "news.xml".
    for (int i = 0; i < EncappConfig.getCount(); i++) {
      EncappItem item = EncappConfig.getEncappItem(i);
      if (item instanceof EncappItemRSS) {
        String url = ((EncappItemRSS) item).getFeedUrl();
        ((EncappItemRSS) item).setFeedUrl(base + url.substring(url.lastIndexOf('/') + 1));
      }
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
