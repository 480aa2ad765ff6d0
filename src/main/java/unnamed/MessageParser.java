/*
 * Parses one text message made of a header, a space, then attributes of the form KEY=value, where
 * a value is a bare word, a quoted string or a parenthesised list. The constructor reads service,
 * type, digit sequence and an optional two-letter part suffix from the header. Unless that suffix
 * is present, it then fills the parallel keys and values vectors. append joins parts, and nextPart
 * starts a new parser on the text after the next '&'. All reading moves one cursor, position, over
 * remaining.
 */
package unnamed;

import java.util.Vector;

public class MessageParser {

	String type;
	String service;
	public boolean hasIndexes;
	public int firstIndex;
	public int secondIndex;
	int position;
	Vector keys = new Vector();
	Vector values = new Vector();
	String remaining;
	String sequence;

	/**
	 * Without a space, substring throws and the catch leaves the fields unset.
	 */
	public MessageParser(String message) {
		try {
			int separatorPos = message.indexOf(' ');
			String headerPart = message.substring(0, separatorPos);
			remaining = message.substring(separatorPos + 1);
			position = 0;
			parseHeader(headerPart);
			// Messages carrying part indexes keep their attributes unparsed until the parts are
			// joined with append.
			if (!hasIndexes) {
				parseAttributes();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * position is not reset, so parsing resumes where the earlier part stopped, now over the
	 * joined text.
	 */
	public void append(MessageParser other, boolean parse) {
		remaining = new StringBuffer().append(remaining)
				.append(other.remaining).toString();
		if (parse) {
			parseAttributes();
		}
	}

	/**
	 * A space or ',' between attributes is passed over here, and readKey skips spaces. '&' ends
	 * the list, because readKey returns null on it.
	 */
	public void parseAttributes() {
		while (parseAttribute()) {
			if (!hasMore()) {
				continue;
			}
			char next = readChar(false);
			if (next == ' ' || next == '&' || next == ',') {
				if (next == ',') {
					position++;
				}
				continue;
			}
			break;
		}
	}

	public String getType() {
		return type;
	}

	public String getSequence() {
		return sequence;
	}

	public String getSessionId() {
		return (String) getAttribute("SI");
	}

	/**
	 * ST may hold a single value or a list; for a list the first element is returned.
	 */
	public String getStatus() {
		Object statusVal = getAttribute("ST");
		if (statusVal instanceof String) {
			return (String) statusVal;
		}
		if (statusVal instanceof Vector) {
			Vector statusList = (Vector) statusVal;
			return (String) statusList.elementAt(0);
		}
		return null;
	}

	public boolean isKnownType() {
		return type.equals("PN") || type.equals("NM") || type.equals("DI")
				|| type.equals("IU") || type.equals("GG") || type.equals("RI")
				|| type.equals("IR") || type.equals("PO") || type.equals("PR")
				|| type.equals("UL");
	}

	public Object getAttribute(String key) {
		// Keys are searched in order, so with duplicate keys the first one added is returned.
		int index = keys.indexOf(key);
		if (index != -1) {
			return values.elementAt(index);
		}
		return null;
	}

	public void putAttribute(String key, Object value) {
		keys.addElement(key);
		values.addElement(value);
	}

	/**
	 * Scans from the current position to the next '&' and parses the trimmed rest as a new
	 * message. Returns null if there is no '&' or nothing follows it.
	 */
	public MessageParser nextPart() {
		if (remaining != null) {
			boolean found = false;
			do {
				if (!hasMore()) {
					break;
				}
				if (readChar(true) == '&') {
					found = true;
					break;
				}
			} while (true);
			if (found) {
				String rest = remaining.substring(position).trim();
				if (rest.length() > 0) {
					return new MessageParser(rest);
				}
			}
			return null;
		} else {
			return null;
		}
	}

	private boolean hasMore() {
		return position < remaining.length();
	}

	private char readChar(boolean advance) {
		char charAt = remaining.charAt(position);
		if (advance) {
			position++;
		}
		return charAt;
	}

	/**
	 * Characters 2 and 3 are the service and 4 and 5 the type. The rest is split into digits and
	 * other characters, so "--SVNM12ab" gives service "SV", type "NM", sequence "12" and suffix
	 * "ab".
	 */
	private void parseHeader(String header) {
		service = header.substring(2, 4);
		type = header.substring(4, 6);
		sequence = new String();
		String theRest = new String();
		for (int i = 6; i < header.length(); i++) {
			char ch = header.charAt(i);
			if (Character.isDigit(ch)) {
				sequence = new StringBuffer().append(sequence).append(ch)
						.toString();
			} else {
				theRest = new StringBuffer().append(theRest).append(ch)
						.toString();
			}
		}

		// a two-letter suffix gives the part indexes, counted from 'a'
		if (theRest.length() == 2) {
			hasIndexes = true;
			String lowerCase = theRest.toLowerCase();
			// Suffix "ab" gives firstIndex 0 and secondIndex 2, because the second letter's offset
			// is raised by one.
			firstIndex = (byte) lowerCase.charAt(0) - 'a';
			secondIndex = (byte) lowerCase.charAt(1) - 'a';
			secondIndex++;
		}
	}

	boolean parseAttribute() {
		String key = readKey();
		if (key != null) { 					
			Object value = parseValue();
			putAttribute(key, value);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the text before '=' and moves past it. Returns null on '&' or at the end of the
	 * text, which stops parseAttributes.
	 */
	String readKey() {
		String keyBuffer = new String();
		while (hasMore()) {
			char ch = readChar(false);
			if (ch == ' ') {
				// spaces inside a key are skipped
			} else if (ch == '=') {
				position++;
				return keyBuffer;
			}

			else if (ch == '&') {
				return null;
			} else {
				keyBuffer = new StringBuffer().append(keyBuffer).append(ch)
						.toString();
			}

			position++;
		}

		return null;
	}

	/**
	 * Skips the '(' and reads items separated by any single character other than ')'. If the text
	 * ends before ')', the list comes back as null.
	 */
	Object parseList() {
		Vector list = new Vector();
		position++;
		for (;;) {
			Object item = parseValue();
			list.addElement(item);
			if (!hasMore()) {
				return null;
			}
			char marker = readChar(true);
			if (marker == ')') {
				return list;
			}
		}
	}

	/**
	 * A bare value stops before ',', space, ')' or '&' without consuming it; at the end of the
	 * text the result is the empty string.
	 */
	Object parseValue() {
		if (!hasMore()) {
			return "";
		}
		char ch = readChar(false);
		if (ch == '(') {
			return parseList();
		}
		if (ch == '"') {
			return parseQuoted();
		}
		String result = new String();
		do {
			if (!hasMore()) {
				break;
			}
			ch = readChar(false);
			if (ch == ',' || ch == ' ' || ch == ')' || ch == '&') {
				break;
			}
			result = new StringBuffer().append(result).append(ch).toString();
			position++;
		} while (true);
		return result;
	}

	/**
	 * A doubled quote yields one quote, so "a""b" gives a"b. Text that ends before the closing
	 * quote yields null.
	 */
	String parseQuoted() {
		position++;
		String result = new String();
		do {
			if (!hasMore()) {
				break;
			}
			char ch = readChar(true);
			if (ch == '"') {
				// a doubled quote stands for one quote character
				if (!hasMore()) {
					return result;
				}
				if (readChar(false) != '"') {
					return result;
				}
				position++;
			}
			result = new StringBuffer().append(result).append(ch).toString();
		} while (true);
		return null;
	}
}
