package Azure.Util.RepTag;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fills HTML views with parameters. A view marks the place of parameter NAME with the tag
 * {{NAME}}; BuildHtmlFile puts the parameter's value there, unescaped.
 */
public class HtmlFile
{
   private static final Map<String, Map<String, String>> parameters = new ConcurrentHashMap<String, Map<String, String>>();
   private static final AtomicLong lastHandle = new AtomicLong();

   /** The text of the view at path. */
   public static String NewHtmlFile(String path) throws IOException
   {
      return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
   }

   /** A handle under which AddHtmlParameter keeps values until BuildHtmlFile. */
   public static String CreateParameters()
   {
      String handle = String.valueOf(lastHandle.incrementAndGet());
      parameters.put(handle, new HashMap<String, String>());
      return handle;
   }

   public static String AddHtmlParameter(String params, String name, String value)
   {
      parameters.get(params).put(name, value);
      return params;
   }

   /** The view with each parameter's tag replaced by its value; the handle is let go. */
   public static String BuildHtmlFile(String file, String params)
   {
      Map<String, String> values = parameters.remove(params);
      for (Map.Entry<String, String> e : values.entrySet())
         file = file.replace("{{" + e.getKey() + "}}", e.getValue());
      return file;
   }
}
