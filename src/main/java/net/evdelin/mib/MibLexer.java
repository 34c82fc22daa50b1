package net.evdelin.mib;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits the text of a MIB file into tokens whose kinds are those of MibParserConstants. White
 * space and comments ("--" to the end of the line or to the next "--") are skipped.
 */
class MibLexer implements MibParserConstants {

    /**
     * Keywords and punctuation by their text, taken from the quoted entries of tokenImage; kinds
     * below 9 are white space and comment marks, not tokens.
     */
    private static final Map<String, Integer> FIXED_TOKENS = new HashMap<String, Integer>();

    static {
        for (int kind = OBJECT_IDENTIFIER; kind < tokenImage.length; kind++) {
            String image = tokenImage[kind];
            if (image.startsWith("\"")) FIXED_TOKENS.put(image.substring(1, image.length() - 1), kind);
        }
    }

    static class Token {
        final int kind;
        final String image;
        final int line;

        Token(int kind, String image, int line) {
            this.kind = kind;
            this.image = image;
            this.line = line;
        }
    }

    private final String text;
    private int pos = 0;
    private int line = 1;
    private int column = 1;

    MibLexer(String text) {
        this.text = text;
    }

    /**
     * Returns the next token, or one of kind EOF at the end of the text.
     *
     * @throws LexicalError a character that starts no token, or a literal left open.
     */
    Token next() {
        skipBlanks();
        final int start = pos;
        final int startLine = line;
        if (pos >= text.length()) return new Token(EOF, "", startLine);
        final char c = text.charAt(pos);
        if (Character.isLetter(c)) {
            String word = text.substring(start, wordEnd(start));
            advanceTo(start + word.length());
            // Two-word keywords such as "OBJECT IDENTIFIER" may have any white space between.
            int second = pos;
            while (second < text.length() && Character.isWhitespace(text.charAt(second))) second++;
            if (second > pos && second < text.length() && Character.isLetter(text.charAt(second))) {
                int secondEnd = wordEnd(second);
                String pair = word + " " + text.substring(second, secondEnd);
                if (FIXED_TOKENS.containsKey(pair)) {
                    advanceTo(secondEnd);
                    return new Token(FIXED_TOKENS.get(pair), pair, startLine);
                }
            }
            Integer kind = FIXED_TOKENS.get(word);
            return new Token(kind == null ? IDENTIFIER : kind, word, startLine);
        }
        if (isDigit(pos) || (c == '-' && isDigit(pos + 1))) {
            int end = pos + 1;
            while (isDigit(end)) end++;
            advanceTo(end);
            return new Token(INTEGER_LITERAL, text.substring(start, end), startLine);
        }
        if (c == '"') {
            int end = text.indexOf('"', pos + 1);
            if (end < 0) throw error(true, text.length(), start);
            advanceTo(end + 1);
            return new Token(STRING_LITERAL, text.substring(start, end + 1), startLine);
        }
        if (c == '\'') {
            int end = pos + 1;
            while (end < text.length() && Character.digit(text.charAt(end), 16) >= 0) end++;
            boolean closed = text.startsWith("'", end);
            if (closed) end++;
            if (!closed || end >= text.length() || "HhBb".indexOf(text.charAt(end)) < 0) {
                throw error(end >= text.length(), end, start);
            }
            advanceTo(end + 1);
            return new Token(HEX_LITERAL, text.substring(start, end + 1), startLine);
        }
        for (int length = 3; length > 0; length--) {
            if (pos + length > text.length()) continue;
            Integer kind = FIXED_TOKENS.get(text.substring(pos, pos + length));
            if (kind != null) {
                advanceTo(pos + length);
                return new Token(kind, text.substring(start, pos), startLine);
            }
        }
        throw error(false, pos, start);
    }

    private void skipBlanks() {
        while (pos < text.length()) {
            if (Character.isWhitespace(text.charAt(pos))) {
                advanceTo(pos + 1);
            } else if (text.startsWith("--", pos)) {
                int end = pos + 2;
                while (end < text.length() && text.charAt(end) != '\n' && !text.startsWith("--", end)) end++;
                advanceTo(text.startsWith("--", end) ? end + 2 : end);
            } else {
                return;
            }
        }
    }

    /**
     * An identifier is letters and digits joined by single hyphens; "--" starts a comment.
     */
    private int wordEnd(int from) {
        int end = from;
        while (end < text.length()) {
            char c = text.charAt(end);
            if (Character.isLetterOrDigit(c)) {
                end++;
            } else if (c == '-' && end + 1 < text.length() && Character.isLetterOrDigit(text.charAt(end + 1))) {
                end++;
            } else {
                break;
            }
        }
        return end;
    }

    private boolean isDigit(int index) {
        return index < text.length() && Character.isDigit(text.charAt(index));
    }

    private void advanceTo(int end) {
        for (; pos < end; pos++) {
            if (text.charAt(pos) == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
    }

    /**
     * The error points at the character at index, after the text that the token had from start.
     */
    private LexicalError error(boolean eof, int index, int start) {
        advanceTo(Math.min(index, text.length()));
        return new LexicalError(eof, DEFAULT, line, column, text.substring(start, pos),
            eof ? ' ' : text.charAt(pos), LexicalError.ERROR_KIND_LEXICAL);
    }
}
