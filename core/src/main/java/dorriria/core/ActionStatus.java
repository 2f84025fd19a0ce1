package dorriria.core;

/**
 * Status of a queued {@link Action}: work still to do, or work found up to date when planned.
 */
public enum ActionStatus {
    todo,
    done;

    public String displayString() {
        return name();
    }
}
