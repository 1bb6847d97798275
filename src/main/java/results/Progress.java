/*
 * An immutable value handed to progress observers; toString renders it as the number with a
 * percent sign, so 40 prints as "40%".
 */
package results;

/**
 * How far a chip read has come, in percent.
 */
public class Progress {
    private final int percent;

    public Progress(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public String toString() {
        return percent + "%";
    }
}
