/*
 * Thin printing helpers that send all debug output to a replaceable stream, standard output by
 * default.
 */
package zalrinix;

import java.io.PrintStream;

public class Debug
{
    static  PrintStream ps = System.out;
    
    static void print(Object str)
    {
        ps.print(str);
    }
    
    static void println(Object str)
    {
        ps.println(str);
    }
}
