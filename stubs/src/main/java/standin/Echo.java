// Stand-in server (not the real server API): where the in-memory server prints what it shows
// a player or the console. The console sets the stream; tests leave it null and stay quiet.
package standin;

import java.io.PrintStream;

public final class Echo {
    public static volatile PrintStream out;

    private Echo() {}

    public static void line(String text) {
        PrintStream stream = out;
        if(stream != null) stream.println(text);
    }
}
