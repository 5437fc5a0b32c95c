/*
 * Checks the JavaScript that WebClient.processCommand builds from one D3 command, one case for
 * each kind of output, and the login's timeout against a local socket that plays D3. Each case
 * joins its fields with the 0x19 separator, so the first field is the command's code. The login
 * case runs a server thread that sends the prompts and one framed block and then stays silent.
 */
package Azure.RXBroker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** D3's commands turned into the page's JavaScript, one case of each kind of output. */
class WebClientTest
{
   /**
    * JUnit Jupiter makes a new test instance for each test method, so each case gets a fresh
    * client with its own line and status.
    */
   private final WebClient client = new WebClient(null);

   private String js(String... fields)
   {
      return client.processCommand(String.join("\u0019", fields));
   }

   @Test
   void messageDialogKeepsQuotesAndLineBreaksInsideTheLiteral()
   {
      // The quotes become \", the CR becomes the \n escape and the backslash is doubled. The
      // output adds the fourth argument, the dialog's title.
      assertEquals("shuttle_rx.messageDialog(\"He said \\\"hi\\\"\\nc:\\\\temp\", \"1\", \"OK\", \"Shuttle RX\");\n",
            js("1", "He said \"hi\"\rc:\\temp", "1", "OK"));
   }

   @Test
   void menuListsItsOptions()
   {
      // Each option is followed by a bar, so Open and Close come out as "Open|Close|".
      assertEquals("shuttle_rx.menuDialog(\"Navigation by John Doe\", 1, \"Main\", \"Co\", \"D3\", \"Open|Close|\");\n",
            js("2", "1", "Main", "Co", "D3", "Open", "Close"));
   }

   @Test
   void selectListJoinsItsItemsWithTheSeparator()
   {
      // The tenth field, "2", is the item count. The items Red and Blue are joined with the raw
      // 0x19 separator, and that separator is also passed as the last argument.
      assertEquals("shuttle_rx.selectFromList(2,\"MULTI SELECT: Pick\",\"Items -\",\"Red\u0019Blue \",\"\u0019\");\n",
            js("10", "Pick", "?", "0", "0", "0", "0", "0", "0", "2", "Red", "Blue"));
   }

   @Test
   void screenCreateHandsOnTheWholeDefinition()
   {
      // The whole definition, code included, goes into one literal with only its quotes escaped.
      // Unlike the other cases, the expected text has no trailing newline.
      assertEquals("shuttle_rx.newScreen(\"12\u0019CUSTOMER\u0019Name \\\"x\\\"\", \"\u0019\");",
            js("12", "CUSTOMER", "Name \"x\""));
   }

   @Test
   void unknownCommandIsShownToTheUser()
   {
      // Each field after the unknown code is numbered "1) ", "2) " and ended with the \n escape.
      assertEquals("alert(\"1) a \\\"b\\\"\\n2) c\\n\");\n", js("999", "a \"b\"", "c"));
   }

   @Test
   void loginEndsWhenD3FallsSilent() throws Exception
   {
      try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
         client.setLine(new D3Communicator(null, "127.0.0.1", String.valueOf(server.getLocalPort()), "sid"));
         new Thread(() -> {
            try (Socket d3 = server.accept())
            {
               OutputStream out = d3.getOutputStream();
               out.write("Enter your user id:master dictionary:~hello\u001a\u007f".getBytes());
               out.flush();
               // Draining everything the broker writes keeps the socket open, so D3 falls silent
               // instead of closing the connection.
               d3.getInputStream().transferTo(OutputStream.nullOutputStream());
            }
            catch (Exception e) {}
         }).start();
         // D3 greets, takes the broker's hello and then sends nothing: after 25 s the login gives up
         assertTimeoutPreemptively(Duration.ofSeconds(40), () -> client.login("demo", "secret"));
         assertFalse(client.logged_in);
         assertEquals(0, client.status);
         // Closing the line ends the drain in the server thread.
         client.getLine().disconnect();
      }
   }
}
