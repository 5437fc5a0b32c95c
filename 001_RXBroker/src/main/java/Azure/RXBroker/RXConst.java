package Azure.RXBroker;

public class RXConst
{
   public static final char LIN = 0x7e; /* '~' = Line In  */
   public static final char LOU = 0x7f; /* DEL = Line Out */

   /* Separator char */
   public static final char SEP = 0x19;
   /* End of cmd char */
   public static final char EOC = 0x1a;
}
