package Azure.RXBroker;

import java.util.HashMap;

/**
 * Reads the text of a page's style elements into its rules.
 */
public class CSSParser
{
   /**
    * Maps each selector of each rule, for a class selector ".name", to the rule's declarations
    * joined as "name:value;name:value". A selector that appears in several rules gets their
    * declarations in order. Comments and the HTML comment marks around a style body are skipped.
    */
   public static HashMap<String, String> getStyles(String css)
   {
      HashMap<String, String> styles = new HashMap<String, String>();
      String text = css.replaceAll("(?s)/\\*.*?\\*/", "").replace("<!--", "").replace("-->", "");
      int open;
      while ((open = text.indexOf('{')) >= 0)
      {
         int close = text.indexOf('}', open);
         if (close < 0)
            break;
         StringBuilder decls = new StringBuilder();
         for (String decl : text.substring(open + 1, close).split(";"))
         {
            int colon = decl.indexOf(':');
            if (colon > 0)
            {
               if (decls.length() > 0)
                  decls.append(';');
               decls.append(decl.substring(0, colon).trim()).append(':').append(decl.substring(colon + 1).trim());
            }
         }
         for (String selector : text.substring(0, open).split(","))
         {
            String key = selector.trim();
            String known = styles.get(key);
            styles.put(key, known == null ? decls.toString() : known + ';' + decls);
         }
         text = text.substring(close + 1);
      }
      return styles;
   }
}
