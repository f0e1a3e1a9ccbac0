package nativeside;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's native side: the shadows of the classes whose methods are native record
 * each call here, as "name(arg, arg, ...)", and print it.
 */
public class NativeSide {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        String call = line.append(')').toString();
        calls.add(call);
        System.out.println("native <- " + call);
    }

    /**
     * The recorded calls whose name is the given one.
     */
    public static List<String> callsOf(String name) {
        List<String> found = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(name + "(")) {
                    found.add(call);
                }
            }
        }
        return found;
    }
}
