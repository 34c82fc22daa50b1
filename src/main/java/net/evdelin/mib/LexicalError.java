/*
 * Builds the unchecked error thrown when input can't be turned into a token. formatLexicalError
 * writes the message from the position, the offending character (or end of input) and the text
 * read before it. It passes both texts through escapeString so control and non-ASCII characters
 * stay visible, and the seven-argument constructor hands that message and a reason code to the
 * two-argument one.
 */
package net.evdelin.mib;

public class LexicalError extends Error {
    static final int ERROR_KIND_NONE = 0;
    static final int ERROR_KIND_LEXICAL = 1;
    static final int ERROR_KIND_SYNTAX = 2;
    static final int ERROR_KIND_RANGE = 3;
    /**
     * Reason code set by the constructors; it stays 0 when the no-argument constructor is used.
     */
    int errorCode;

    protected static final String escapeString(String str) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<str.length(); i++) {
            switch(str.charAt(i)) {
                // NUL characters are dropped rather than escaped.
                case 0 : continue;
                case '\b' : sb.append("\\b"); continue;
                case '\t' : sb.append("\\t"); continue;
                case '\n' : sb.append("\\n"); continue;
                case '\f' : sb.append("\\f"); continue;
                case '\r' : sb.append("\\r"); continue;
                case '\"' : sb.append("\\\""); continue;
                case '\'' : sb.append("\\\'"); continue;
                case '\\' : sb.append("\\\\"); continue;
                default   :
                    char c;
                    // Anything outside printable ASCII becomes a backslash, a u and four hex
                    // digits: for 0x7f, "0000" plus "7f" gives "00007f", and its last four
                    // characters give 007f.
                    if ((c = str.charAt(i)) < 0x20 || c > 0x7e) {
						String hex = "0000" + Integer.toString(c, 16);
						sb.append("\\u" + hex.substring(hex.length()-4, hex.length()));
                    } else {
                        sb.append(c);
                    }
                    continue;
			}
        }
        return sb.toString();
    }

    protected static String formatLexicalError(boolean EOFSeen, int lexState, int errorLine, int errorColumn, String errorAfter,
        char curChar)
    {
        return new StringBuilder().append("Lexical error at line ")
        .append(errorLine).append(", column ")
        .append(errorColumn).append(".  Encountered: ")
        .append((EOFSeen) ? "<EOF> " : new StringBuilder().append("\"")
            .append(escapeString(String.valueOf(curChar))).append("\"")
            .append(" (").append((int)curChar).append("), ").toString())
        .append("after : \"")
        .append(escapeString(errorAfter)).append("\"").toString();
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    public LexicalError() {}

    public LexicalError(String message, int reason) {
        super(message);
        errorCode = reason;
    }

    public LexicalError(boolean EOFSeen, int lexState, int errorLine, int errorColumn, String errorAfter, char curChar, int reason) {
        this(formatLexicalError(EOFSeen, lexState, errorLine, errorColumn, errorAfter, curChar), reason);
    }
}
