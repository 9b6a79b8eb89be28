package app.crawler.queue;

/**
 * One scheduled method: its modifiers and the source that stands in for its body.
 */
public class ScheduleAction {
    private int modifiers;
    private String source;

    /**
     * The bits from Method.getModifiers; the source stays null until setSource.
     */
    public ScheduleAction(int modifiers) {
        this.modifiers = modifiers;
    }

    public int getModifiers() {
        return modifiers;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
