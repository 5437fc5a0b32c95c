/*
 * STAND-IN for the D3 host (a multivalue database server running the CyberShuttle application),
 * which can't be had here. It is not the real server: it plays a scenario file to each
 * connection, so that RXBroker's login and command translation can run end to end.
 *
 * Run: java stubs/D3Host.java PORT SCENARIO     (listens on 127.0.0.1:PORT)
 *
 * Each connection (one per logged-in browser) is asked "Enter your user id:", then, after the
 * first non-empty line, "master dictionary:"; after the next line the session starts and the
 * scenario's opening block is sent. Lines end with CR; LF, NUL and backspace bytes are skipped.
 * Each block goes out framed as D3 frames it: '~', the commands, DEL (0x7F). Each reply from
 * the broker ("sessionId SEP counter SEP text EOC") is answered with the block of the first rule
 * whose pattern starts the reply's text.
 *
 * The scenario is a text file. Blank lines and lines starting with # are skipped. The first
 * other line is the opening block; every further line is a rule "PATTERN => BLOCK". In both:
 *   [SEP]   the field separator 0x19       [EOC]   the end of a command, 0x1A
 *   [CR]    a carriage return              [REPLY] (in a block) the reply's text after PATTERN
 *   [CLOSE] (at the end of a block) close the connection after sending it
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class D3Host implements Runnable
{
   static final char SEP = 0x19, EOC = 0x1a, LIN = '~', LOU = 0x7f;

   private final ServerSocket server;
   private String opening;
   private final List<String[]> rules = new ArrayList<String[]>();

   public D3Host(int port, String scenario) throws IOException
   {
      for (String line : Files.readAllLines(Paths.get(scenario), StandardCharsets.UTF_8))
      {
         if (line.trim().isEmpty() || line.startsWith("#"))
            continue;
         int arrow = line.indexOf("=>");
         if (opening == null)
            opening = spell(line);
         else if (arrow >= 0)
            rules.add(new String[] { spell(line.substring(0, arrow)), spell(line.substring(arrow + 2)) });
      }
      server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
   }

   public int getPort()
   {
      return server.getLocalPort();
   }

   public void close() throws IOException
   {
      server.close();
   }

   public void run()
   {
      while (!server.isClosed())
      {
         try
         {
            Socket socket = server.accept();
            new Thread(() -> session(socket)).start();
         }
         catch (IOException e)
         {
            // closed
         }
      }
   }

   private void session(Socket socket)
   {
      try (Socket s = socket)
      {
         InputStream in = s.getInputStream();
         OutputStream out = s.getOutputStream();
         send(out, "Enter your user id:");
         String line;
         while ((line = readUntil(in, '\r')) != null && line.isEmpty())
            ;
         send(out, "master dictionary:");
         if (line == null || readUntil(in, '\r') == null)
            return;
         String block = opening;
         while (true)
         {
            boolean close = block.endsWith("[CLOSE]");
            send(out, LIN + block.replace("[CLOSE]", "") + LOU);
            String reply = readUntil(in, EOC);
            if (close || reply == null)
               return;
            String[] fields = reply.split(String.valueOf(SEP), 3);
            String text = fields[fields.length - 1];
            System.out.println("D3 < " + text.replace(SEP, '|'));
            block = "6" + SEP + "No scenario rule answers " + text + EOC;
            for (String[] rule : rules)
               if (text.startsWith(rule[0]))
               {
                  block = rule[1].replace("[REPLY]", text.substring(rule[0].length()));
                  break;
               }
         }
      }
      catch (IOException e)
      {
         System.out.println("D3 session ended: " + e.getMessage());
      }
   }

   private static String spell(String text)
   {
      return text.trim().replace("[SEP]", String.valueOf(SEP)).replace("[EOC]", String.valueOf(EOC)).replace("[CR]", "\r");
   }

   /** Reads up to the end character, skipping CR, LF, NUL and backspace; null at end of stream. */
   private static String readUntil(InputStream in, char end) throws IOException
   {
      StringBuilder text = new StringBuilder();
      int b;
      while ((b = in.read()) >= 0)
      {
         if (b == end)
            return text.toString();
         if (b != '\r' && b != '\n' && b != 0 && b != 8)
            text.append((char) b);
      }
      return null;
   }

   private static void send(OutputStream out, String text) throws IOException
   {
      out.write(text.getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
   }

   public static void main(String[] args) throws IOException
   {
      D3Host host = new D3Host(Integer.parseInt(args[0]), args[1]);
      System.out.println("D3 stand-in listening on 127.0.0.1:" + host.getPort());
      host.run();
   }
}
