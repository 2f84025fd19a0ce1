package dorriria.base;

import java.io.PrintStream;

/**
 * Receives the lines of a report, see DorriRiaLogger.printReportOfError.
 */
public abstract class ReportBuilder {

    abstract void line(String line);

    /** Prints the report as it is built. */
    public static class Stream extends ReportBuilder {
        private final PrintStream out;

        public Stream(PrintStream out) {
            this.out = out;
        }

        void line(String line) {
            out.println(line);
        }
    }

    /** Collects the report; toString returns the text. */
    public static class Memory extends ReportBuilder {
        private final StringBuilder text = new StringBuilder();

        void line(String line) {
            text.append(line).append('\n');
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }
}
