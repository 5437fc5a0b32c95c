package Azure.RXBroker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** How D3Communicator frames what D3 sends: ~ commands ended by EOC, then DEL. */
class D3CommunicatorTest
{
   private static void send(OutputStream out, String text) throws Exception
   {
      out.write(text.getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      Thread.sleep(100);
   }

   @Test
   void framesCommandBlocks() throws Exception
   {
      try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
         D3Communicator line = new D3Communicator(null, "127.0.0.1", String.valueOf(server.getLocalPort()), "sid");
         assertTrue(line.connect());
         try (Socket d3 = server.accept())
         {
            OutputStream out = d3.getOutputStream();

            // a block that arrives in two reads
            send(out, "~1\u0019He");
            send(out, "llo\u001a\u007f");
            assertArrayEquals(new String[] { "1\u0019Hello", null }, line.getCommands(2000));

            // several commands in one block
            send(out, "~11\u0019demo\u001a2\u0019x\u001a\u007f");
            assertArrayEquals(new String[] { "11\u0019demo", "2\u0019x", null }, line.getCommands(2000));

            // a block not ended by EOC is joined with the next one
            send(out, "~abc\u007f~def\u001a\u007f");
            assertArrayEquals(new String[] { "abcdef", null }, line.getCommands(2000));

            // nothing more: the wait times out
            assertNull(line.getCommands(300));
         }
         assertTrue(line.disconnect());
      }
   }
}
