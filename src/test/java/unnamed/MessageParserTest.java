/*
 * Checks MessageParser on protocol text: a "WV11" header giving type and sequence, then plain,
 * quoted or nested list attributes, '&' between messages, and lettered parts joined into one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class MessageParserTest {

    @Test
    public void readsPlainQuotedAndListValues() {
        // "WV11ML12" splits into type ML and sequence 12; inside quotes a doubled quote reads as
        // one.
        MessageParser m = new MessageParser("WV11ML12 SI=ab1 ST=200 MC=\"hi, \"\"you\"\" & (me)\" UN=((Bob,wv:bob),carol) E=");
        assertEquals("ML", m.getType());
        assertEquals("12", m.getSequence());
        assertEquals("ab1", m.getSessionId());
        assertEquals("200", m.getStatus());
        assertEquals("hi, \"you\" & (me)", m.getAttribute("MC"));
        Vector names = (Vector) m.getAttribute("UN");
        assertEquals(new Vector(Arrays.asList("Bob", "wv:bob")), names.elementAt(0));
        assertEquals("carol", names.elementAt(1));
        assertEquals("", m.getAttribute("E"));
        // A status given as a list yields its first element.
        assertEquals("531", new MessageParser("WV11ST3 SI= ST=(531,\"Bad\")").getStatus());
        // An unclosed list or quote leaves the attribute null.
        assertNull(new MessageParser("WV11ST3 SI=x UN=(a,b").getAttribute("UN"));
        assertNull(new MessageParser("WV11ST3 SI=x MC=\"open").getAttribute("MC"));
    }

    @Test
    public void ampersandStartsTheNextMessage() {
        // The '&' inside quotes stays in MC; the one after ST=200 ends the first message, and the
        // trailing one opens none.
        MessageParser m = new MessageParser("WV11ST4 SI=s ST=200&WV11NM9 SI=s MC=\"a&b\" &");
        assertEquals("200", m.getStatus());
        assertNull(m.getAttribute("MC"));
        MessageParser next = m.nextPart();
        assertEquals("NM", next.getType());
        assertEquals("a&b", next.getAttribute("MC"));
        assertNull(next.nextPart());
    }

    @Test
    public void joinsLetteredParts() {
        MessageParser first = new MessageParser("WV11NM7ab SI=s MC=\"hel");
        MessageParser second = new MessageParser("WV11NM7bb lo\" UI=wv:bob");
        // In "bb" the first letter reads as 1 and the second as 2.
        assertTrue(first.hasIndexes);
        assertEquals(1, second.firstIndex);
        assertEquals(2, second.secondIndex);
        assertNull(first.getSessionId());
        // Appending joins the MC pieces and brings over UI.
        first.append(second, true);
        assertEquals("hello", first.getAttribute("MC"));
        assertEquals("wv:bob", first.getAttribute("UI"));
        assertFalse(new MessageParser("WV11NM7 SI=s").hasIndexes);
    }
}
