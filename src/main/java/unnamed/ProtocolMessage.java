/*
 * Parses one text message made of a header, a space and a parameter list into parallel key and
 * value vectors. The header gives a group, a type code, a number and optional two-letter
 * coordinates. A cursor, position, walks the parameter text: key=value pairs are separated by
 * spaces, commas or '&'. Values are plain words, quoted strings with doubled quotes as escapes, or
 * parenthesised lists that become Vectors. Several messages in one string are split at '&' by
 * nextPart, and fragments are joined with appendPart.
 */
package unnamed;

import java.util.Vector;

public class ProtocolMessage
{
    String text;
    int position;
    String group;
    String typeCode;
    String numberText;
    Vector keys = new Vector();
    Vector values = new Vector();
    public int row;
    public int column;
    public boolean hasCoords;

    /**
     * The header is the text before the first space. A message with coordinates is not parsed
     * here; the caller must call skipSpaces or appendPart(…, true) later. With no space, or a
     * header shorter than six chars, the exception is swallowed and fields keep their defaults,
     * text included.
     */
    public ProtocolMessage(String raw)
    {
        try
        {
            int sep = raw.indexOf(' ');
            String hdr = raw.substring(0, sep);
            this.text = raw.substring(sep + 1);
            this.position = 0;
            this.parseHeader(hdr);
            if (!this.hasCoords)
                this.skipSpaces();
        } catch (Exception ex)
        {
        }
    }

    /**
     * Parsing resumes at the current cursor over the joined text, so pairs already read are not
     * read twice.
     */
    public void appendPart(ProtocolMessage next, boolean checkSpaces)
    {
        this.text = this.text + next.text;
        if (checkSpaces)
            this.skipSpaces();
    }

    /**
     * Despite its name, this reads all remaining pairs. At the end of text the loop goes back to
     * parseParam, which then returns false. Commas are consumed here; spaces are skipped by
     * readKey; a '&' makes readKey return null, leaving it for nextPart.
     */
    public void skipSpaces()
    {
        while (this.parseParam())
        {
            if (!this.hasMore())
                continue;
            char sep = this.readChar(false);
            if (sep != ' ' && sep != '&' && sep != ',')
                break;
            if (sep == ',')
                ++this.position;
        }
    }

    public String getTypeCode()
    {
        return this.typeCode;
    }

    public String getNumberText()
    {
        return this.numberText;
    }

    public String getSessionId()
    {
        return (String) this.getValue("SI");
    }

    /**
     * ST may hold a single string or a list, in which case its first element is returned.
     */
    public String getStatusText()
    {
        Object obj = this.getValue("ST");
        if (obj instanceof String)
            return (String) obj;
        if (obj instanceof Vector)
        {
            Vector list = (Vector) obj;
            return (String) list.elementAt(0);
        }
        return null;
    }

    public boolean isKnownCode()
    {
        return this.typeCode.equals("PN") || this.typeCode.equals("NM")
        || this.typeCode.equals("DI") || this.typeCode.equals("IU")
        || this.typeCode.equals("GG") || this.typeCode.equals("RI")
        || this.typeCode.equals("IR") || this.typeCode.equals("PO")
        || this.typeCode.equals("PR") || this.typeCode.equals("UL");
    }

    /**
     * putValue only appends, so for a repeated key the first value wins.
     */
    public Object getValue(String key)
    {
        int p = this.keys.indexOf(key);
        if (p != -1)
            return this.values.elementAt(p);
        return null;
    }

    public void putValue(String key, Object value)
    {
        this.keys.addElement(key);
        this.values.addElement(value);
    }

    /**
     * Consumes up to and including the next '&' and parses the trimmed rest as a new message. It
     * returns null if no '&' is found or nothing follows it.
     */
    public ProtocolMessage nextPart()
    {
        if (this.text != null)
        {
            boolean found = false;
            while (this.hasMore())
                if (this.readChar(true) == '&')
                {
                    found = true;
                    break;
                }
            if (found)
            {
                String sub = this.text.substring(this.position).trim();
                if (sub.length() > 0)
                    return new ProtocolMessage(sub);
            }
        }
        return null;
    }

    private boolean hasMore()
    {
        return this.position < this.text.length();
    }

    private char readChar(boolean consume)
    {
        char ret = this.text.charAt(this.position);
        if (consume)
            ++this.position; return ret;
    }

    // Header letters 2-3 are the group, 4-5 the type code; digits after that
    // form the number, and exactly two other letters give row and column.
    private void parseHeader(String hdr)
    {
        // Example: the header "zzABPN7Bc" gives group "AB", type "PN" and number "7", and its
        // coordinates "Bc" are lowercased to "bc", giving row 1 and column 3. With any other count
        // of non-digits, hasCoords stays false and row and column stay 0.
        this.group = hdr.substring(2, 4);
        this.typeCode = hdr.substring(4, 6);
        this.numberText = new String();
        String coord = new String();
        for (int i = 6; i < hdr.length(); i++)
        {
            char c = hdr.charAt(i);
            if (Character.isDigit(c))
                this.numberText = this.numberText + c;
            else
                coord = coord + c;
        }
        if (coord.length() == 2)
        {
            this.hasCoords = true;
            coord = coord.toLowerCase();
            // Row is zero-based ('a' is 0) and column is one-based after the increment ('a' is 1).
            this.row = (byte) coord.charAt(0) - 97;
            this.column = (byte) coord.charAt(1) - 97;
            ++this.column;
        }
    }

    boolean parseParam()
    {
        // Returns false when no key remains, which ends the skipSpaces loop.
        String key = this.readKey();
        if (key == null)
            return false;
        Object value = this.readValue();
        this.putValue(key, value);
        return true;
    }

    /**
     * Spaces are dropped anywhere in a key, so " na me=" gives "name". '=' is consumed. A '&' or
     * the end of text returns null, and the '&' is left in place.
     */
    String readKey()
    {
        String key = new String();
        while (this.hasMore())
        {
            char kc = this.readChar(false);
            if (kc == ' ')
            {
                ++this.position;
                continue;
            }
            if (kc == '=')
            {
                ++this.position;
                return key;
            }
            if (kc == '&')
                return null;
            key = key + kc;
            ++this.position;
        }
        return null;
    }

    /**
     * Skips '(' and then reads values, treating any single char after a value as a separator until
     * ')'. Example: "(a,b)" gives [a, b]. Lists can nest through readValue. If the text ends
     * first, the whole list is null.
     */
    Object readList()
    {
        Vector list = new Vector();
        ++this.position;
        while (true)
        {
            Object val = this.readValue();
            list.addElement(val);
            if (!this.hasMore())
                return null;
            char vc = this.readChar(true);
            if (vc == ')')
                break;
        }
        return list;
    }

    Object readValue()
    {
        // A key at the very end of text gets an empty-string value.
        if (!this.hasMore())
            return new String();
        char vc = this.readChar(false);
        if (vc == '(')
            return this.readList();
        if (vc == '"')
            return this.readQuoted();
        String val = new String();
        // A plain value stops before ',', space, ')' or '&' without consuming it, leaving that
        // char for the caller.
        while (this.hasMore())
        {
            vc = this.readChar(false);
            if (vc == ',' || vc == ' ' || vc == ')' || vc == '&')
                break;
            val = val + vc;
            ++this.position;
        }
        return val;
    }

    /**
     * The opening quote is skipped, and a doubled quote inside stands for one quote, so "a""b"
     * gives a"b. The closing quote is consumed. An unterminated string yields null.
     */
    String readQuoted()
    {
        ++this.position;
        String res = new String();
        while (this.hasMore())
        {
            char qc = this.readChar(true);
            if (qc == '"')
            {
                if (this.hasMore())
                {
                    qc = this.readChar(false);
                    if (qc == '"')
                    {
                        ++this.position;
                    } else
                        return res;
                } else
                    return res;
            }
            res = res + qc;
        }
        return null;
    }
}
