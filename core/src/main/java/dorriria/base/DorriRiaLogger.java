package dorriria.base;

import dorriria.api.log.ILogger;
import dorriria.api.log.ISwitch;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Logger printing to a stream. A named sublogger prints its name as a heading before its first
 * line and indents its lines beneath it; a switched sublogger prints only while its switch is on.
 * A provisional heading is printed only if a line follows it. Warnings from the whole logger tree
 * are collected in the root for printReportOfWarnings.
 */
public class DorriRiaLogger implements ILogger {

    public final PrintStream out;

    private final DorriRiaLogger parent;
    private final String name;
    private final ISwitch pwitch;
    private final String indent;
    private final List<Warning> warnings;

    private boolean namePrinted;
    private String provisionalHeading;

    private static class Warning {
        final String message;
        final Exception exception;

        Warning(String message, Exception exception) {
            this.message = message;
            this.exception = exception;
        }
    }

    public DorriRiaLogger(PrintStream out) {
        this(out, null, null, null, "", new ArrayList<Warning>());
    }

    private DorriRiaLogger(PrintStream out, DorriRiaLogger parent, String name, ISwitch pwitch, String indent,
            List<Warning> warnings) {
        this.out = out;
        this.parent = parent;
        this.name = name;
        this.pwitch = pwitch;
        this.indent = indent;
        this.warnings = warnings;
    }

    /** Prints the pending headings of the ancestors and of this logger. */
    private void printHeadings() {
        if (parent != null) parent.printHeadings();
        if (name != null && !namePrinted) {
            out.println(parent.indent + name + ":");
            namePrinted = true;
        }
        if (provisionalHeading != null) {
            out.print(provisionalHeading.endsWith("\n") ? provisionalHeading : provisionalHeading + "\n");
            provisionalHeading = null;
        }
    }

    public void prime() {
        if (isOn()) printHeadings();
        out.flush();
    }

    public void warn(String s) {
        warn(s, null);
    }

    public void warn(String s, Exception e) {
        warnings.add(new Warning(s, e));
        log("WARNING: " + s + (e == null ? "" : " (" + e + ")"));
    }

    public void log(String s) {
        if (!isOn()) return;
        printHeadings();
        out.println(indent + s);
    }

    public void logPartial(String s) {
        if (!isOn()) return;
        printHeadings();
        out.print(s);
    }

    /** Null clears the heading. */
    public void setProvisionalHeading(String s) {
        provisionalHeading = s;
    }

    public boolean isOn() {
        return (parent == null || parent.isOn()) && (pwitch == null || pwitch.isOn());
    }

    public ILogger newSubLogger(String name) {
        return newSubLogger(name, null);
    }

    public ILogger newSubLogger(ISwitch pwitch) {
        return newSubLogger(null, pwitch);
    }

    public ILogger newSubLogger(String name, ISwitch pwitch) {
        return new DorriRiaLogger(out, this, name, pwitch, name == null ? indent : indent + "  ", warnings);
    }

    /**
     * Lists every warning given to this logger tree so far, with the exception and its causes.
     */
    public void printReportOfWarnings(ReportBuilder report) {
        if (warnings.isEmpty()) return;
        report.line("");
        report.line(warnings.size() + " warning(s):");
        for (Warning w : warnings) {
            report.line("  - " + w.message);
            for (Throwable t = w.exception; t != null; t = t.getCause()) {
                report.line("      " + describe(t));
            }
        }
    }

    /**
     * Reports the error and its causes, then the backtrace frames recorded by the innermost
     * DorriRiaException of the chain. The Java stack trace follows when the chain holds an
     * internal error or an exception other than a DorriRiaException.
     */
    public void printReportOfError(ReportBuilder report, Throwable e, String versionCode) {
        report.line("DorriRia " + versionCode + " failed");
        List<String> backtrace = null;
        boolean unexpected = false;
        String prefix = "";
        for (Throwable t = e; t != null; t = t.getCause()) {
            report.line(prefix + describe(t));
            prefix = "  caused by ";
            if (t instanceof DorriRiaException) {
                DorriRiaException d = (DorriRiaException) t;
                if (!d.backtrace.isEmpty()) backtrace = d.backtrace;
                unexpected |= d.kind == DorriRiaException.INTERNAL_ERROR;
            } else {
                unexpected = true;
            }
        }
        if (backtrace != null) {
            report.line("");
            report.line("Backtrace:");
            for (String frame : backtrace) report.line("  " + frame);
        }
        if (unexpected) {
            report.line("");
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            for (String line : trace.toString().split("\\R")) report.line(line);
        }
    }

    private static String describe(Throwable t) {
        if (t instanceof DorriRiaException) return ((DorriRiaException) t).kind + ": " + t.getMessage();
        return t.toString();
    }
}
