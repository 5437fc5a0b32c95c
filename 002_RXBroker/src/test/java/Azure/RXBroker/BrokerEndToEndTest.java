/*
 * Drives one browser session end to end over HTTP. A D3Host serving a scenario file starts on an
 * OS-chosen port, and Service is pointed at it through its static fields. Service then runs on a
 * free port in a daemon thread, and the test polls until that port accepts connections. One
 * HttpClient with a CookieManager carries the JSESSIONID, so login, menu choice, log view and quit
 * all share a session. post and get prefix base, which the test assigns, so they work only after
 * that.
 */
package Azure.RXBroker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import stubs.D3Host;

/** A browser's session through Service, RXBroker and the D3 stand-in with the shipped scenario. */
class BrokerEndToEndTest
{
   /**
    * Holds the cookies shared by every request; session() reads JSESSIONID from it.
    */
   private final CookieManager cookies = new CookieManager();
   private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
   private String base;

   private HttpResponse<String> post(String form) throws Exception
   {
      return http.send(HttpRequest.newBuilder(URI.create(base + "/ies")).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
   }

   private String get(String path) throws Exception
   {
      return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
   }

   private String session()
   {
      // Yields an empty string when no JSESSIONID cookie has been received yet.
      return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID"))
            .map(HttpCookie::getValue).findFirst().orElse("");
   }

   @Test
   void logsInUsesTheMenuAndQuits() throws Exception
   {
      D3Host d3 = new D3Host(0, "../stubs/scenario.txt");
      new Thread(d3).start();
      int port;
      // Binding port 0 lets the OS pick a free port, which is kept after the socket closes.
      try (ServerSocket free = new ServerSocket(0))
      {
         port = free.getLocalPort();
      }
      // Set before the service thread starts, so Service connects to this D3Host.
      Service.s_ip = "127.0.0.1";
      Service.s_d3port = String.valueOf(d3.getPort());
      Thread service = new Thread(() -> Service.tryPort(port));
      service.setDaemon(true);
      service.start();
      base = "http://127.0.0.1:" + port;
      // Tries at most 100 connections 100 ms apart, about ten seconds, until Service is listening.
      for (int i = 0; i < 100; i++)
         try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (Exception e) { Thread.sleep(100); }

      assertTrue(get("/ies").contains("<input type=\"password\" name=\"password\">"));
      // Kept so the check below can see that the refused login replaced this session.
      String refused = session();

      String page = post("service=login&username=demo&password=wrong").body();
      assertTrue(page.contains("status = 1;"), page);
      get("/ies");
      assertNotEquals(refused, session(), "the refused session ends");

      page = post("service=login&username=demo&password=secret").body();
      assertTrue(page.contains("shuttle_rx.setUser('demo');\nshuttle_rx.menuDialog(\"Navigation by demo\", 1, \"Main menu\", \"Demo company\", \"Stand-in D3\", "
            + "\"Show a message|Pick from a list|Type something|Open a screen|Read some text|\");\n"), page);

      page = post("service=menItmSel&serviceMode=1&idx=1").body();
      assertTrue(page.startsWith("<html>\n   <head>\n      <script type='text/javascript'>\n"), page);
      assertTrue(page.contains("parent.shuttle_rx.messageDialog(\"Hello \\\"world\\\"!\\nThis is the second line.\", \"1\", \"OK\", \"Message from D3\");\n"), page);
      assertTrue(page.contains("parent.shuttle_rx.serviceRequestCompleted("), page);

      // The log shows the D3 exchange, with coloured markers between the fields.
      assertTrue(get("/ies?service=displog").contains("logon successful</xmp><span style=\"color:red\">[EOC]</span><xmp style=\"display:inline\">11"
            + "</xmp><span style=\"color:green\">[SEP]</span><xmp style=\"display:inline\">demo"));

      // Read before quitting, because the port file is checked while the service is running.
      assertEquals(String.valueOf(port), Files.readString(Path.of("temp/port.val")), "the port is recorded while the service runs");
      assertTrue(post("service=quit&serviceMode=1").body().contains("parent.shuttle_rx.quit('Goodbye demo');"));

      // Gzip is requested explicitly, and since HttpClient does not decompress, the body is
      // unzipped by hand below.
      HttpResponse<byte[]> zipped = http.send(HttpRequest.newBuilder(URI.create(base + "/main.html")).header("Accept-Encoding", "gzip").build(),
            HttpResponse.BodyHandlers.ofByteArray());
      assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").orElse(""));
      assertTrue(new String(new GZIPInputStream(new ByteArrayInputStream(zipped.body())).readAllBytes()).contains("var shuttle_rx"));
      // Stops the D3Host after all the checks have run.
      d3.close();
   }
}
