/*
 * Routes browser requests to one WebClient per HTTP session, and each WebClient may own a
 * D3Communicator line to the host named in the init parameters. init reads the debug log name,
 * then loadParameters fills the static address, port and root directory, and from then on addToLog
 * appends to a file under root_dir. doPost opens a line on login and passes each UI service to the
 * client, whose JavaScript answer replyClient wraps for the browser. A failed login, a quit or the
 * end of a session closes the line and drops both the line and the client entry. Pages are built
 * from HTML templates under root_dir by HtmlFile.
 */
package Azure.RXBroker;

import Azure.Util.RepTag.HtmlFile;

import java.awt.Toolkit;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * This is the consolidated servlet with the abilities of
 * the console and the servlet.
 *
 */
public class RXBroker extends HttpServlet
{
   /**
    * These fields are static, so every instance of the servlet class shares the same
    * configuration, log target, counters and times.
    */
   private static String debug_log, root_dir;
   private static String d3_addr, d3_port;
   private static StringBuffer logs = new StringBuffer();
   private static Date timeUp, timeDown, lifeTime;
   private static int messCount;
   private final static String title = "RXBroker";
   private final static String version = "1.4";

   /**
    * Clients is keyed by HTTP session id. Lines holds each D3Communicator created at login until a
    * failed login, a quit or a session unbind removes it.
    */
   private Hashtable<String, WebClient> Clients = new Hashtable<String, WebClient>(16,16);
   private Vector<D3Communicator>  Lines = new Vector<D3Communicator>(4,4);

   /** 
    * Load the initialisation parameters for the servlet.
    * 
    * @param config  The servlet configuration descriptor object.
    */
   public void loadParameters(ServletConfig config) throws ServletException 
   {
      d3_addr = config.getInitParameter("d3_addr");
      d3_port = config.getInitParameter("d3_port");
      root_dir     = config.getInitParameter("broker_root");
      addToLog("d3_addr = " + d3_addr);
      addToLog("d3_port = " + d3_port);
      addToLog("broker_root = " + root_dir);
   }
   
   /** 
    * Read the debug log setting and the other initialisation parameters
    * and record the start time.
    * 
    * @param config    The servlet configuration descriptor object.
    */ 
   public void init(ServletConfig config) throws ServletException 
   {
      // Read before loadParameters so that the addToLog calls there already have a file name to
      // write to.
      debug_log = config.getInitParameter("debug_log_file");
      try
      {
         loadParameters(config);
         timeUp = new Date();
         timeDown = new Date();
         addToLog(title + " " + version + " Initialized - " + timeUp);
      } catch (Exception e) {
         // Exceptions from loading parameters are logged and not rethrown, so init still
         // completes.
         error("Unable to create communications object.\n " + e.getMessage());
      }
   }

   public static void addToLog(String s)
   {
      if (s == null)
         return;
      // With no debug_log init parameter, logging does nothing at all. It writes neither to the
      // file nor to the console.
      if (debug_log != null)
      {
         // The path is a plain concatenation, so root_dir must end with a separator. For example,
         // "/srv/app/" and "debug.txt" give "/srv/app/WEB-INF/debug.txt". The file is opened in
         // append mode and closed on each call.
         try (FileWriter lf = new FileWriter(root_dir + "WEB-INF/" + debug_log, true))
         {
            lf.write(s + '\n');
         }
         catch (IOException e)
         {
            // not through error, which would try the log file again
            System.out.println(title + " ERROR]: Could not append to logfile.\n" + e.getMessage());
         }
      }
   }

   public static void error(String s)
   {
      // The beep comes before the null check, so even a null message beeps.
      Toolkit.getDefaultToolkit().beep();
      if (s == null)
         return;
      String line = title + " ERROR]: " + s;
      addToLog(line);
      System.out.println(line);
   }

   public WebClient getClient(HttpServletRequest req)
   {
      HttpSession theSession = req.getSession();
      WebClient theClient = null;
      // Only a new session gets a WebClient. A returning session is looked up by id, and the
      // lookup gives null if its entry was already removed.
      if (theSession.isNew())
      {
         addToLog("broker:new client");
         theClient = new WebClient(this);
         Clients.put(theSession.getId(), theClient);
         // When the session ends, by quit or by timing out, its line to D3 is closed.
         theSession.setAttribute("client", new HttpSessionBindingListener()
         {
            public void valueBound(HttpSessionBindingEvent e) {}

            public void valueUnbound(HttpSessionBindingEvent e)
            {
               // Removing the entry first means a session whose client was already taken out of
               // Clients (failed login, quit) finds null here and is not disconnected a second
               // time.
               WebClient gone = Clients.remove(e.getSession().getId());
               if (gone != null && gone.getLine() != null)
               {
                  gone.getLine().disconnect();
                  Lines.remove(gone.getLine());
               }
            }
         });
      }
      else
         theClient = Clients.get(theSession.getId());
      return theClient;
   }

   /**
    * Handles GET requests: the status page, the status update, the
    * communications log display, or otherwise the login page.
    *
    * @param req       The servlet request descriptor object.
    * @param resp      The servlet response descriptor object.
    */
   public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException
   {
      WebClient theClient = getClient(req);
      
      // A missing or unknown service falls back to the login page with empty init code.
      String service = req.getParameter("service");
      if (service != null)
      {
         if (service.equals("status"))
            statusService(resp);
         else if (service.equals("updatestatus"))
            updateStatusService(resp);
         else if (service.equals("displog"))
            replyText(theClient.getComsLog(), resp);
         else {
            /* Create our session and return the main screen */
            sessionService(resp, "");
         }
      } 
      else
         /* Create our session and return the main screen */
         sessionService(resp, "");
   }

   /**
    * Main servlet post service.
    */
   public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException
   {
      WebClient theClient = getClient(req);
      
      String service = req.getParameter("service");
      String sidx = req.getParameter("serviceIndex");
      String smode = req.getParameter("serviceMode");
      if (service != null)
      {
         // servicePrefix is changed only when serviceMode is sent. "1" selects "parent." and any
         // other value selects an empty prefix.
         if (smode != null)
            theClient.servicePrefix = (smode.equals("1") ? "parent." : "");
            
         addToLog("client > broker " + service);
         
         if (service.equals("login"))
         {
            String uname = req.getParameter("username");
            String pword = req.getParameter("password");
            // The line is created once per client and reused if the client tries to log in again.
            if (theClient.getLine() == null)
            {
               D3Communicator theLine = new D3Communicator(this, d3_addr, d3_port, req.getSession().getId());
               Lines.add(theLine);
               theClient.setLine(theLine);
            }
            String clientCode = theClient.login(uname, pword);
            if (theClient.logged_in)
               mainPage(resp, clientCode);
            else {
               // The client's status is embedded as JavaScript in the login page. After that, the
               // line is closed and the client entry is removed before invalidate, so the unbind
               // listener has nothing left to do.
               sessionService(resp, "\nstatus = " + theClient.status + ';');
               theClient.getLine().disconnect();
               Lines.remove(theClient.getLine());
               Clients.remove(req.getSession().getId());
               req.getSession().invalidate();
            }
         }
         else if (service.equals("status"))
            statusService(resp);
         else if (service.equals("updatestatus"))
            updateStatusService(resp);

         // Toolbar/menu services
         else if (service.equals("menItmSel"))
            replyClient(smode, theClient.menuItemSelected(req.getParameter("idx")), resp, sidx);
         else if (service.equals("selItmSel"))
            replyClient(smode, theClient.selectResponse(req.getParameter("items")), resp, sidx);
         else if (service.equals("genRep"))
            replyClient(smode, theClient.genericReply(req.getParameter("rpl")), resp, sidx);
         else if (service.equals("toolRep"))
            replyClient(smode, theClient.toolButtonPressed(req.getParameter("index"), req.getParameter("key")), resp, sidx);
         else if (service.equals("quitScreen"))
            replyClient(smode, theClient.quitScreen(), resp, sidx);
         else if (service.equals("saveScreen"))
            replyClient(smode, theClient.saveScreen(req), resp, sidx);
         else if (service.equals("queryField"))
            replyClient(smode, theClient.queryField(req), resp, sidx);
         else if (service.equals("sf"))
            replyClient(smode, theClient.singleFocus(req), resp, sidx);
         else if (service.equals("df"))
            replyClient(smode, theClient.doubleFocus(req), resp, sidx);
         else if (service.equals("gc"))
            replyClient(smode, theClient.gridFunc(req), resp, sidx);
         else if (service.equals("quit"))
         {
            // The reply is written before teardown, so the browser gets the quit answer while the
            // session still exists.
            replyClient(smode, theClient.quit(), resp, sidx);
            HttpSession theSession = req.getSession();
            theClient.getLine().disconnect();
            Lines.remove(theClient.getLine());
            Clients.remove(theSession.getId());
            theSession.invalidate();
         }
         else
            replyClient(smode, "alert('What to do, What to do?');", resp, sidx);
      }
      else
         replyClient(smode, "alert('What to do, What to do?');", resp, sidx);
   }

   ////////////////////////////////////////////////////////
   // HTML and text responses based on content returned //
   ////////////////////////////////////////////////////////

   private void statusService(HttpServletResponse resp)
   {
      try
      {
         resp.setContentType("text/html");
         PrintWriter out = resp.getWriter();
         // The remote control page is rendered with an empty parameter set.
         String theFile = HtmlFile.NewHtmlFile(root_dir + "rad_broker_remote_control.html");
         String theParams = HtmlFile.CreateParameters();
         out.write(HtmlFile.BuildHtmlFile(theFile, theParams));
         out.close();
      } catch (IOException e) {
         returnError(e);
      }
   }
   
   
   private void sessionService(HttpServletResponse resp, String param)
   {
      try
      {
         resp.setContentType("text/html");
         PrintWriter out = resp.getWriter();
         String theFile = HtmlFile.NewHtmlFile(root_dir + "login.html");
         String theParams = HtmlFile.CreateParameters();
         // The initcode placeholder gets param, which is an empty string for a plain GET and a
         // status assignment after a failed login.
         HtmlFile.AddHtmlParameter(theParams, "initcode", param);
         out.write(HtmlFile.BuildHtmlFile(theFile, theParams));
         out.close();
      } catch (IOException e) {
         returnError(e);
      }
   }

   private void mainPage(HttpServletResponse resp, String addCode)
   {
      try
      {
         resp.setContentType("text/html");
         PrintWriter out = resp.getWriter();
         String theFile = HtmlFile.NewHtmlFile(root_dir + "main.html");
         String theParams = HtmlFile.CreateParameters();
         // A newline is put before the client code so it starts on its own line in the template.
         HtmlFile.AddHtmlParameter(theParams, "initcode", '\n' + addCode);
         out.write(HtmlFile.BuildHtmlFile(theFile, theParams));
         out.close();
      } catch (IOException e) {
         returnError(e);
      }
   }

   private void updateStatusService(HttpServletResponse resp)
   {
      // Newlines become <br/> so the whole log fits inside one single-quoted JavaScript string on
      // one line.
      String logStr = Strings.replace(logs.toString(), "\n", "<br/>");

      String rep = 
         "parent.rb_remote.setTimeDown('" + timeDown + "');\n" +
         "parent.rb_remote.setTimeUp('" + timeUp + "');\n" +
         "parent.rb_remote.setMessCount('" + messCount + "');\n" +
         "parent.rb_remote.setLogs('" + logStr + "');\n";

      rep += "parent.rb_remote.setConnectionStatus('Not Connected');\n";
      rep += "parent.rb_remote.setButton('Connect');\n";
      rep += "parent.rb_remote.setLifeTime('');\n";
      // The mode is always "1", so the status script is wrapped in an HTML page and ends by
      // calling parent.shuttle_rx.serviceRequestCompleted.
      replyClient("1", rep, resp, "");
   }
   
   private void replyClient(String mode, String what, HttpServletResponse resp, String sf)
   {
      try
      {
         resp.setContentType("text/html");
         PrintWriter out = resp.getWriter();
         // Mode "1" wraps the script in an HTML page whose calls reach through parent. Any other
         // mode, null included, writes bare script lines.
         if ("1".equals(mode))
         {
            out.write("<html>\n");
            out.write("   <head>\n");
            out.write("      <script type='text/javascript'>\n");
         }
         out.write("         " + what + '\n');
         // The service index is filtered by scriptIndex before it is written into the
         // serviceRequestCompleted call.
         sf = scriptIndex(sf);
         if ("1".equals(mode))
         {
            out.write("       parent.shuttle_rx.serviceRequestCompleted(" + sf + ");");
            out.write("      </script>\n");
            out.write("   </head>\n");
            out.write("</html>\n");
         }
         else
            out.write("       shuttle_rx.serviceRequestCompleted(" + sf + ");");
         out.close();
      } catch (IOException e) {
         returnError(e);
      }
   }

   private static String scriptIndex(String sf)
   {
      // Only null, empty, or an optional minus followed by digits passes unchanged. For example,
      // "12" and "-3" stay as they are and "1);x" becomes "". A null passes through and is written
      // by string concatenation as "null".
      if (sf == null || sf.length() == 0 || sf.matches("-?\\d+"))
         return sf;
      return "";
   }

   private void replyText(String what, HttpServletResponse resp)
   {
      try
      {
         resp.setContentType("text/html");
         PrintWriter out = resp.getWriter();
         out.write("<html>\n");
         out.write("   <head>\n");
         out.write("   </head>\n");
         out.write("   <body style=\"font-family:tahoma;font-size:14px;font-weight:bold;color:navy\">\n");
         // The xmp element shows the log text literally, so markup inside it is not rendered.
         out.write("      <xmp>\n");
         out.write("      " + what + '\n');
         out.write("      </xmp>\n");
         out.write("   </body>\n");
         out.write("</html>\n");
         out.close();
      } catch (IOException e) {
         returnError(e);
      }
   }
   
   private static void returnError(Exception e)
   {
      error("Unable to return data to client. Message = " + e.getMessage());
   }

   /**
    * Builds a map from each parameter name to the value getParameter gives, which is the first
    * value when a name is sent more than once.
    */
   private static HashMap<String, String> getParameters(HttpServletRequest req)
   {
      Enumeration<String> e = req.getParameterNames();
      HashMap<String, String> response = new HashMap<String, String>();
      while (e.hasMoreElements())
      {
         String paramName = e.nextElement();
         response.put(paramName, req.getParameter(paramName));
      }
      return response;
   }

}
