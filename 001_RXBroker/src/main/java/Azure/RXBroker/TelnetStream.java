package Azure.RXBroker;

import java.io.IOException;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * A telnet connection to the D3 host, on commons-net's TelnetClient. available and read never
 * throw: D3Communicator's reader thread polls them. Errors go to RXBroker's log.
 */
public class TelnetStream
{
   private String host;
   private int port;
   private TelnetClient client = new TelnetClient();

   public TelnetStream(RXBroker parent, String host, int port)
   {
      this.host = host;
      this.port = port;
   }

   public boolean connect()
   {
      try
      {
         client.connect(host, port);
         return true;
      }
      catch (IOException e)
      {
         RXBroker.error("Unable to connect to " + host + ":" + port + ". " + e.getMessage());
         return false;
      }
   }

   /** Returns false when no connection is open. */
   public boolean disconnect()
   {
      if (!client.isConnected())
         return false;
      try
      {
         client.disconnect();
      }
      catch (IOException e)
      {
         RXBroker.error("Disconnecting from " + host + ": " + e.getMessage());
      }
      return true;
   }

   public int available()
   {
      try
      {
         return client.isConnected() ? client.getInputStream().available() : 0;
      }
      catch (IOException e)
      {
         return 0;
      }
   }

   /** The number of bytes read, or -1 when the connection is closed or fails. */
   public int read(byte[] buf)
   {
      try
      {
         return client.getInputStream().read(buf);
      }
      catch (IOException e)
      {
         return -1;
      }
   }

   /** Returns false when the bytes cannot be sent. */
   public boolean write(byte[] buf)
   {
      if (!client.isConnected())
         return false;
      try
      {
         client.getOutputStream().write(buf);
         client.getOutputStream().flush();
         return true;
      }
      catch (IOException e)
      {
         return false;
      }
   }
}
