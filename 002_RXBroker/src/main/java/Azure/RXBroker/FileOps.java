package Azure.RXBroker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileOps
{
   /** The text of the file, or "" when it cannot be read. */
   public static String readTextFileNoError(String path)
   {
      try
      {
         return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
      }
      catch (IOException e)
      {
         return "";
      }
   }
}
