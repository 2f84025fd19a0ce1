package dorriria.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A per-thread stack of labelled frames telling what DorriRia is working on. Top frames open a
 * top-level operation; plain frames nest within it. Every start is paired with an end for the same
 * key in a finally block. A DorriRiaException records the frames current at its creation, and the
 * error report prints them.
 */
public class Backtrace {

    private static class Frame {
        final String label;
        final Object key;
        final boolean top;

        Frame(String label, Object key, boolean top) {
            this.label = label;
            this.key = key;
            this.top = top;
        }
    }

    private static final ThreadLocal<List<Frame>> FRAMES = ThreadLocal.withInitial(ArrayList::new);

    public static void start(String label, Object key) {
        FRAMES.get().add(new Frame(label, key, false));
    }

    public static void end(Object key) {
        pop(key, false);
    }

    public static void startTop(String label, Object key) {
        FRAMES.get().add(new Frame(label, key, true));
    }

    public static void endTop(Object key) {
        pop(key, true);
    }

    /**
     * Pops the innermost frame of that kind and key, and any frame above it left open.
     */
    private static void pop(Object key, boolean top) {
        List<Frame> frames = FRAMES.get();
        for (int i = frames.size() - 1; i >= 0; i--) {
            Frame f = frames.get(i);
            if (f.top == top && Objects.equals(f.key, key)) {
                frames.subList(i, frames.size()).clear();
                return;
            }
        }
    }

    /**
     * The current frames as display lines, outermost first. Top frames start unindented, and each
     * plain frame is indented one step deeper than the frame before it.
     */
    static List<String> snapshot() {
        List<String> r = new ArrayList<String>();
        String indent = "";
        for (Frame f : FRAMES.get()) {
            indent = f.top ? "" : indent + "  ";
            r.add(indent + f.label + ": " + f.key);
        }
        return r;
    }
}
