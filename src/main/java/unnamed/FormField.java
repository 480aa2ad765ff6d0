package unnamed;

// Plain holder for a field's texts, owning screen and options.
public class FormField {
    /**
     * The fields are public and unchecked; the constructor stores every value as passed, null
     * included.
     */
    public String text;
    public ScreenHost owner;
    public int maxLength;
    public String label;
    public boolean multiline;

    public FormField(String text, String label, ScreenHost owner, int maxLength, boolean multiline) {
        this.text = text;
        this.owner = owner;
        this.maxLength = maxLength;
        this.label = label;
        this.multiline = multiline;
    }
}
