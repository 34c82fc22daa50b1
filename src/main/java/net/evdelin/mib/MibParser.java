package net.evdelin.mib;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills MibModules from the tokens of a MIB file: the imports, and a node for each definition
 * whose value is an OID. What carries no OID (types, TEXTUAL-CONVENTIONs, MACROs, TRAP-TYPE
 * numbers) is passed over.
 */
class MibParser implements MibParserConstants {

    // punctuation kinds, indexes into tokenImage
    private static final int ASSIGN = 56;
    private static final int SEMICOLON = 57;
    private static final int COMMA = 58;
    private static final int LEFT_BRACE = 59;
    private static final int RIGHT_BRACE = 60;
    private static final int LEFT_PAREN = 61;

    private final MibLexer lexer;
    private final List<MibModule> mibs;
    private MibLexer.Token lookahead;
    private MibModule module;

    MibParser(MibLexer lexer, List<MibModule> mibs) {
        this.lexer = lexer;
        this.mibs = mibs;
    }

    /**
     * Reads every module of the text. Each module joins the shared list as soon as its header is
     * read, and each node as soon as its value is, so an error keeps what came before it.
     *
     * @throws LexicalError a token that the lexer or the parser can't take.
     */
    void parse() {
        while (peek().kind != EOF) {
            String name = expect(IDENTIFIER).image;
            expect(DEFINITIONS);
            expect(ASSIGN);
            expect(BEGIN);
            module = new MibModule(mibs, name);
            body();
        }
    }

    private void body() {
        int depth = 0;
        for (;;) {
            MibLexer.Token token = next();
            switch (token.kind) {
            case EOF:
                throw syntaxError("END", token);
            case END:
                if (depth == 0) return;
                break;
            case IMPORTS:
                imports();
                break;
            case LEFT_BRACE:
                depth++;
                break;
            case RIGHT_BRACE:
                depth--;
                break;
            case ASSIGN:
                // a MACRO definition has a BEGIN ... END of its own
                if (peek().kind == BEGIN) {
                    MibLexer.Token skipped;
                    while ((skipped = next()).kind != END) {
                        if (skipped.kind == EOF) throw syntaxError("END", skipped);
                    }
                }
                break;
            case IDENTIFIER:
                if (depth == 0 && startsDefinition(token)) definition(token.image);
                break;
            default:
                break;
            }
        }
    }

    /**
     * A value name (lower-case first letter) followed by OBJECT IDENTIFIER or by a macro such as
     * OBJECT-TYPE, OBJECT-IDENTITY or MODULE-COMPLIANCE.
     */
    private boolean startsDefinition(MibLexer.Token name) {
        if (!Character.isLowerCase(name.image.charAt(0))) return false;
        MibLexer.Token macro = peek();
        switch (macro.kind) {
        case OBJECT_IDENTIFIER:
        case OBJECT_TYPE:
        case TRAP_TYPE:
        case NOTIFICATION_TYPE:
        case MODULE_IDENTITY:
            return true;
        case IDENTIFIER:
            return macro.image.equals(macro.image.toUpperCase()) && macro.image.indexOf('-') > 0;
        default:
            return false;
        }
    }

    private void imports() {
        List<String> symbols = new ArrayList<String>();
        for (;;) {
            MibLexer.Token token = next();
            if (token.kind == SEMICOLON) return;
            if (token.kind == EOF) throw syntaxError(";", token);
            if (token.kind == FROM) {
                String from = expect(IDENTIFIER).image;
                for (String symbol : symbols) module.addImport(from, symbol);
                symbols.clear();
            } else if (token.kind != COMMA) {
                symbols.add(token.image);
            }
        }
    }

    /**
     * Skips the clauses up to "::="; a value in braces such as { parent 5 } or
     * { iso org(3) dod(6) 1 } gives the nodes, any other value is passed over.
     */
    private void definition(String name) {
        MibLexer.Token token;
        while ((token = next()).kind != ASSIGN) {
            if (token.kind == EOF) throw syntaxError("::=", token);
        }
        if (peek().kind != LEFT_BRACE) return;
        next();
        String parent = null;
        while ((token = next()).kind != RIGHT_BRACE) {
            if (token.kind == IDENTIFIER && peek().kind == LEFT_PAREN) {
                next();
                int subId = number(next());
                next();
                if (parent != null) addNode(token.image, parent, subId);
                parent = token.image;
            } else if (token.kind == IDENTIFIER) {
                parent = token.image;
            } else if (token.kind == INTEGER_LITERAL && parent != null && peek().kind == RIGHT_BRACE) {
                addNode(name, parent, number(token));
            } else if (token.kind == EOF) {
                throw syntaxError("}", token);
            } else {
                // numbers only, such as { 0 0 }: no parent to hang them from
                parent = null;
            }
        }
    }

    /**
     * iso is the root that MibModule.resolve() looks for, so a module that hangs nodes from it
     * gets that node too.
     */
    private void addNode(String label, String parent, int subId) {
        if (parent.equals("iso") && module.findNode("iso") == null) module.addNode("iso", "", 1);
        module.addNode(label, parent, subId);
    }

    private int number(MibLexer.Token token) {
        try {
            return Integer.parseInt(token.image);
        } catch (NumberFormatException e) {
            throw syntaxError(tokenImage[INTEGER_LITERAL], token);
        }
    }

    private MibLexer.Token expect(int kind) {
        if (peek().kind != kind) throw syntaxError(tokenImage[kind], peek());
        return next();
    }

    private MibLexer.Token peek() {
        if (lookahead == null) lookahead = lexer.next();
        return lookahead;
    }

    private MibLexer.Token next() {
        MibLexer.Token token = peek();
        lookahead = null;
        return token;
    }

    private LexicalError syntaxError(String expected, MibLexer.Token found) {
        return new LexicalError("Syntax error at line " + found.line + ": expected " + expected
            + ", found \"" + found.image + "\"", LexicalError.ERROR_KIND_SYNTAX);
    }
}
