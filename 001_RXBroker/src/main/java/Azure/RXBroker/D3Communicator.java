package Azure.RXBroker;

import java.util.StringTokenizer;

public class D3Communicator implements Runnable
{
   RXBroker    parent;
   private String ip_address = "127.0.0.1";
   private int port = 23;
   private TelnetStream comms;
   private boolean is_connected = false;
   private int bufSize = 8192;
   private byte[] readBuffer = new byte[bufSize];
   private int replyCount = 0; /* Numbers each reply sent to the server */
   private String sessionId;
   private Thread readerThread; /* Thread to monitor reading of data from port */
   private volatile boolean finished = false; /* To control the exit of the thread above */
   private boolean replied = false; /* Set when a reply has been sent to the server */
   public  StringBuffer  comLog;

   public D3Communicator (RXBroker prt, String addr, String port, String sid)
   {
      comLog = new StringBuffer();
      ip_address = addr;
      parent = prt;
      this.port = Integer.parseInt(port);
      comms = new TelnetStream(prt, addr, this.port);
      sessionId = sid;
   }

   /* Synchronized 'flag' that alerts that data is waiting */
   StringBuffer  dataWaiting = new StringBuffer();
   char[]        charBuffer = new char[bufSize];
   public synchronized void notifyData()
   {
      notify();
   }

   public void run()
   {
      while (! finished)
      {
         Thread.yield();
         int bAvail = comms.available();
         if (bAvail > 0)
         {
            int numRead = comms.read(readBuffer);
            if (numRead > 0)
            {
               for (int i=0;i<numRead;i++)
                  charBuffer[i] = (char)readBuffer[i];
               dataWaiting.append(charBuffer, 0, numRead);
               notifyData();
               /* Capture in log */
               if (comLog.length() > 16384)
                  comLog.delete(0, numRead);
               comLog.append(charBuffer, 0, numRead);
            }
         } else {
            try { Thread.sleep(20); } catch (java.lang.InterruptedException e){};
         }
      }
      comLog.setLength(0);
      dataWaiting.setLength(0);
   }

   /**
    * Connects to the current host and port.
    *
    */
   public boolean connect()
   {
      is_connected = comms.connect();
      RXBroker.addToLog("broker:(connected)");
      if (is_connected)
      {
         finished = false;
         readerThread = new Thread(this);
         readerThread.start();
         RXBroker.addToLog("broker:(comms thread started)");
      }
      return is_connected;
   }

   /**
    * Disconnects from the current host.
    * 
    * @return    <code>true</code> if the disconnection was successful
    *            <code>false</code> otherwise
    */
   public boolean disconnect()
   {
      if (comms.disconnect())
      {
         finished = true;
         /* Let the thread run to the end */
         readerThread.interrupt();
         try { readerThread.join(); } catch (InterruptedException e) {}
         is_connected = false;
         RXBroker.addToLog("broker:(disconnected)");
         return true;
      }
      return false;
   }

   /**
    * Returns whether we are connected or not.
    * 
    * @return    <code>true</code> if we are currently connected.
    *            <code>false</code> otherwise.
    */
   public boolean isConnected()
   {
      return is_connected;
   }

   public String getComLog()
   {
       return comLog.toString();
   }
   /**
    * Waits until searchStr appears in the incoming data and consumes everything up to and including it.
    * @param timeOut        how long to wait before giving up.
    */
   public boolean waitFor(String searchStr, int timeOut)
   {
      long startTime = System.currentTimeMillis();
      while (System.currentTimeMillis() - startTime < timeOut)
      {
         String currentBuffer = dataWaiting.toString();
         int sPos = currentBuffer.indexOf(searchStr);
         if (sPos > -1)
         {
            dataWaiting.delete(0, sPos + searchStr.length());
            return true;
         }
      }
      return false;
   }

   /**
    * Logon on the D3 system.
    */
   public boolean login()
   {
      RXBroker.addToLog("broker:(logging in)");
//////////////////////////////////////////////////////////
// - Log onto CyberShuttle database on local host       //
//////////////////////////////////////////////////////////
      String backspaces = "\b\b";
      send(backspaces + "\r");
      try {
      if ((waitFor("Enter your user id:", 25000)) &&
          (send(backspaces + "cybershuttle\r") &&
          (waitFor("master dictionary:", 25000)) &&
          (send(backspaces + "shuttleweb\r"))))
         return true;
      } catch (Exception e) {}
      return false;
   }

   /**
    * Send a string down the wire.
    */
   public boolean send(String s)
   {
      try
      {
         return comms.write(s.getBytes());
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * Send a string down the wire in lines of at most 120 chars, each terminated by a carriage return.
    */
   public boolean sendCRd(String what)
   {
      while (what.length() > 0)
      {
         if (what.length() > 120)
         {
            if (! send(what.substring(0, 120) + "\r"))
               return false;
            what = what.substring(120);
         }
         else
         {
            if (! send(what + "\r"))
               return false;
            what = "";
         }
      }
      return true;
   }
   
   /**
    * Send back response to server for a callback
    * 
    */
   public boolean reply(String what)
   {
      replied = true; 
      RXBroker.addToLog("broker > server :" + what);
      String theSend = sessionId + RXConst.SEP + replyCount + RXConst.SEP + what + RXConst.EOC;
      try
      {
         if (sendCRd(theSend))
         {
            replyCount++;
            return true;
         }
      }
      catch (Exception e)
      {
      }
      return false;
   }

   /**
    * Return if we've replied since last check.
    */
    
    public boolean hasReplied()
   {
      boolean hasreplied = replied;
      replied = false; 
      return hasreplied;
   }
   
   /**
    * Scrape the comport for a block of commands. Return immediately.
    */
   public boolean commandBlockStarted()
   {
      return   (dataWaiting.toString().indexOf(RXConst.LIN) != -1);
   }

   /**
    * Scrape the comport for a block of commands.
    *
    * @param  timeOut the time to wait for an answer
    * @return null if time out on what to do.
    *         the block of commands if data is available otherwise.
    */
   public synchronized String getNextCmdBlock(int timeOut)
   {
      StringBuffer ret = new StringBuffer();
      long startTime = System.currentTimeMillis();
      int oldLen = 0, curLen = 0;
      while (true)
      {
         if ((curLen = dataWaiting.length()) != oldLen)
         {
            String curStr = dataWaiting.toString();
            int linPos = curStr.indexOf(String.valueOf(RXConst.LIN));
            int louPos = curStr.indexOf(String.valueOf(RXConst.LOU));
            if ((linPos >= 0) && (louPos > linPos))
            {
               dataWaiting.delete(0, louPos + 1);
               ret.append(curStr.substring(linPos+1, louPos));
               if (curStr.charAt(louPos-1) == RXConst.EOC)
                  return ret.toString();
            }
            oldLen = curLen;
         }
         else
         {
            long left = timeOut - (System.currentTimeMillis() - startTime);
            if (left <= 0)
               return null;
            try { wait(left); }
            catch (InterruptedException e) {}
            if (System.currentTimeMillis() - startTime >= timeOut)
               return null;
         }
      }
   }

   /**
    * Scrape the comport for a block of commands and parses them.
    *
    * @param  timeOut the time to wait for an answer
    * @return null if time out on what to do.
    *         the block of commands if data is available otherwise.
    */
   public String[] getCommands(int timeOut)
   {
      String allOfThem = getNextCmdBlock(timeOut);
      if (allOfThem != null)
      {
         int numCm = 1;
         for (int i=0; i<allOfThem.length(); i++)
            if (allOfThem.charAt(i) == RXConst.EOC)
               numCm++;

         String[] cmds = new String[numCm];
         int n = 0;
         StringTokenizer stok = new StringTokenizer(allOfThem, String.valueOf(RXConst.EOC),false);
         while (stok.hasMoreTokens())
            cmds[n++] = stok.nextToken();

         return cmds;
      }
      return null;
   }
   /**
    * Deprecated Scrape the comport for a block of commands.
    *
    * @param  timeOut the time to wait for an answer
    * @return null if time out on what to do.
    *         the block of commands if data is available otherwise.
    */
   public synchronized String getNextCmdBlock_d(int timeOut)
   {
      StringBuffer ret = new StringBuffer();
      long startTime = System.currentTimeMillis();
      int oldLen = 0, curLen = 0;
      do
      {
         if ((curLen = dataWaiting.length()) != oldLen)
         {
            String curStr = dataWaiting.toString();
            int linPos = curStr.indexOf(String.valueOf(RXConst.LIN));
            int louPos = curStr.indexOf(String.valueOf(RXConst.LOU));
            if ((linPos >= 0) && (louPos > linPos))
            {
               dataWaiting.delete(0, louPos + 1);
               ret.append(curStr.substring(linPos+1, louPos));
               return ret.toString();
            }
            oldLen = curLen;
         }
         long left = timeOut - (System.currentTimeMillis() - startTime);
         if (left <= 0)
            return null;
         try { wait(left); }
         catch (InterruptedException e) {}
      }
      while ((System.currentTimeMillis() - startTime) < timeOut);
      return null;
   }

   /**
    * Deprecated Scrape the comport for a block of commands and parses them.
    *
    * @param  timeOut the time to wait for an answer
    * @return null if time out on what to do.
    *         the block of commands if data is available otherwise.
    */
   public String[] getCommands_d(int timeOut)
   {
      String allOfThem = getNextCmdBlock_d(timeOut);
      if (allOfThem != null)
      {
         int numCm = 1;
         for (int i=0; i<allOfThem.length(); i++)
            if (allOfThem.charAt(i) == RXConst.EOC)
               numCm++;

         String[] cmds = new String[numCm];
         int n = 0;
         StringTokenizer stok = new StringTokenizer(allOfThem, String.valueOf(RXConst.EOC),false);
         while (stok.hasMoreTokens())
            cmds[n++] = stok.nextToken();

         return cmds;
      }
      return null;
   }
}
