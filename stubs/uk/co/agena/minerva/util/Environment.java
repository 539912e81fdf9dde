// Stand-in for the AgenaRisk engine API (uk.co.agena.minerva), not the real engine.
package uk.co.agena.minerva.util;

import java.io.PrintStream;

/**
 * Where the engine prints its messages.
 */
public class Environment
{
    public static PrintStream out = System.out;
    public static PrintStream err = System.err;

    public static void setOut(PrintStream ps)
    {
        out = ps;
    }

    public static void setErr(PrintStream ps)
    {
        err = ps;
    }
}
