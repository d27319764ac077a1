/*
 * One report: its name (e.g. today), its title, the period (ms) and the takings in it.
 */
package cz.calnora.eet.babisjevul;

public class Report {
    final String name;
    final String title;
    final long from;
    final long to;
    final double sum;

    public Report(String name, String title, long from, long to, double sum) {
        this.name = name;
        this.title = title;
        this.from = from;
        this.to = to;
        this.sum = sum;
    }
}
