package Azure.RXBroker;

/**
 * Text helpers for the broker. The deLimit family and linedText make text safe to place inside a
 * quoted JavaScript string literal sent to the browser, showing it as D3 sent it.
 */
public class Strings
{
   /** Replaces every occurrence of what by with. */
   public static String replace(String s, String what, String with)
   {
      if (s == null)
         return s;
      return s.replace(what, with);
   }

   /** Strips what once from the end of s, if s ends with it. */
   public static String stripFromEnd(String s, String what)
   {
      if (s != null && s.endsWith(what))
         return s.substring(0, s.length() - what.length());
      return s;
   }

   /**
    * Turns each sep character, and each line break (CR, LF or CRLF), into the \n escape. The text
    * is expected to be escaped for a literal already.
    */
   public static String linedText(String s, byte sep)
   {
      return breaks(s, (char) sep, false);
   }

   /** Escapes backslashes, quotes and line breaks for a JavaScript string literal. */
   public static String deLimit(String s)
   {
      if (s == null)
         return s;
      StringBuffer out = new StringBuffer(s.length() + 16);
      for (int i = 0; i < s.length(); i++)
         escape(out, s.charAt(i));
      return out.toString();
   }

   /** As deLimit, with each line break (CR, LF or CRLF) turned into the \n escape. */
   public static String deLimitAndBreak(String s)
   {
      return breaks(s, '\n', true);
   }

   /** As deLimitAndBreak, for text made of several lines. */
   public static String wrapDeLimitAndBreak(String s)
   {
      return deLimitAndBreak(s);
   }

   /** Drops control characters other than line breaks. */
   public static String clean(String s)
   {
      if (s == null)
         return s;
      StringBuffer out = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         if (c == '\r' || c == '\n' || (c >= ' ' && c != 0x7f))
            out.append(c);
      }
      return out.toString();
   }

   /** Pads s on the left with pad up to len characters. */
   public static String lPad(String s, char pad, int len)
   {
      StringBuffer out = new StringBuffer();
      for (int i = s.length(); i < len; i++)
         out.append(pad);
      return out.append(s).toString();
   }

   /** Drops every character of s that is listed in chars. */
   public static String remove_characters(String s, String chars)
   {
      StringBuffer out = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++)
         if (chars.indexOf(s.charAt(i)) < 0)
            out.append(s.charAt(i));
      return out.toString();
   }

   private static String breaks(String s, char sep, boolean escape)
   {
      if (s == null)
         return s;
      StringBuffer out = new StringBuffer(s.length() + 16);
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         if (c == sep || c == '\r' || c == '\n')
         {
            out.append("\\n");
            if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n')
               i++;
         }
         else if (escape)
            escape(out, c);
         else
            out.append(c);
      }
      return out.toString();
   }

   private static void escape(StringBuffer out, char c)
   {
      switch (c)
      {
         case '\\': out.append("\\\\"); break;
         case '"': out.append("\\\""); break;
         case '\'': out.append("\\'"); break;
         case '\r': out.append("\\r"); break;
         case '\n': out.append("\\n"); break;
         default: out.append(c); break;
      }
   }
}
