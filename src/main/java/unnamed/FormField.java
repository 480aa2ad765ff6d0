package unnamed;

// A queued request: its text and transaction id, the screen its reply goes to with the action code,
// and whether the client waits for that reply.
public class FormField {
    /**
     * The fields are public and unchecked; the constructor stores every value as passed, null
     * included.
     */
    public String text;
    public ScreenHost owner;
    public int actionCode;
    public String transactionId;
    public boolean awaitsReply;

    public FormField(String text, String transactionId, ScreenHost owner, int actionCode, boolean awaitsReply) {
        this.text = text;
        this.owner = owner;
        this.actionCode = actionCode;
        this.transactionId = transactionId;
        this.awaitsReply = awaitsReply;
    }
}
