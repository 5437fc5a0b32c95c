/*
 * Runs HTML2PDF.process on pages the test writes into a temporary folder and checks the PDF beside
 * each page. It also checks the FO that process leaves in java.io.tmpdir, in which each class
 * style from the page's style elements must appear on the elements using it. The FO is found by
 * the page's unique file name and deleted after reading.
 */
package Azure.RXBroker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HTML2PDF.process on a page of the test's own: the PDF, and the FO it writes to java.io.tmpdir. */
class HTML2PDFTest
{
   @TempDir
   Path dir;

   /** Converts the page and returns the FO that process wrote for it. */
   private String convert(String head, String body) throws Exception
   {
      // nanoTime makes the name unique, so the prefix search below cannot match files left by
      // other runs.
      String name = "h2p" + System.nanoTime() + ".html";
      Path page = dir.resolve(name);
      Files.writeString(page, "<html><head><title>t</title>" + head + "</head><body>" + body + "</body></html>");
      HTML2PDF.process(page.toString());
      // The PDF is expected beside the page, named with ".pdf" appended, and must start with the
      // %PDF header.
      assertTrue(new String(Files.readAllBytes(dir.resolve(name + ".pdf"))).startsWith("%PDF"));
      String fo = null;
      // Every temporary file starting with the page's name is deleted, but only the .fo one is
      // read.
      for (File temp : new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith(name)))
      {
         if (temp.getName().endsWith(".fo"))
            fo = Files.readString(temp.toPath());
         temp.delete();
      }
      assertTrue(fo != null, "no FO written");
      return fo;
   }

   /** The start tag of the FO element that holds text. */
   private static String tagOf(String fo, String text)
   {
      // Finds the text as element content, then takes the last "<fo:" before it. The slice runs
      // from that tag's start up to its closing ">".
      int at = fo.indexOf(">" + text + "<");
      return fo.substring(fo.lastIndexOf("<fo:", at), at);
   }

   @Test
   void inlinesClassStylesAfterTheElementsOwn() throws Exception
   {
      String fo = convert("<style type=\"text/css\">.warn { color: red; font-weight: bold }</style>",
            "<p class=\"warn\" style=\"font-size:14pt;color:blue;\">Careful</p><p class=\"warn\" style=\"font-size:9pt\">Small</p>");
      String tag = tagOf(fo, "Careful");
      // The first paragraph must keep its own 14pt size and gain the class's red colour and bold
      // weight.
      assertTrue(tag.contains("font-size=\"14pt\"") && tag.contains("color=\"red\"") && tag.contains("font-weight=\"bold\""), tag);
      tag = tagOf(fo, "Small");
      assertTrue(tag.contains("font-size=\"9pt\"") && tag.contains("color=\"red\""), tag);
   }

   @Test
   void readsEveryRuleOfEveryStyleElement() throws Exception
   {
      // Two style elements, HTML comment marks around a body, and one rule with two selectors.
      String fo = convert("<style type=\"text/css\"><!--\n.a, .b { color: green }\n.c { font-style: italic; text-align: center }\n--></style>"
            + "<style type=\"text/css\">.d { text-decoration: underline }</style>",
            "<p class=\"a\">A</p><p class=\"b\">B</p><p class=\"c\">C</p><p class=\"d\">D</p>");
      assertTrue(tagOf(fo, "A").contains("color=\"green\""), fo);
      assertTrue(tagOf(fo, "B").contains("color=\"green\""), fo);
      assertTrue(tagOf(fo, "C").contains("font-style=\"italic\"") && tagOf(fo, "C").contains("text-align=\"center\""), fo);
      assertTrue(tagOf(fo, "D").contains("text-decoration=\"underline\""), fo);
   }
}
