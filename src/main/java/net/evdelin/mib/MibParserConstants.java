/*
 * Numbers the kinds of token the tokenizer produces and holds, in tokenImage, the text shown for
 * each kind in messages. A kind's value is its index into tokenImage: tokenImage[FROM] is
 * tokenImage[24], the quoted word FROM.
 */
package net.evdelin.mib;

public interface MibParserConstants
{
    /**
     * Kinds 1 to 6 and 8 have images but no named constant. Going by their images, 1 to 5 are
     * whitespace characters and 6 is the -- that starts a SINGLE_LINE_COMMENT.
     */
    int EOF = 0;
    int SINGLE_LINE_COMMENT = 7;
    int OBJECT_IDENTIFIER = 9;
    int OCTET_STRING = 10;
    int OBJECT_TYPE = 11;
    int TRAP_TYPE = 12;
    int TEXTUAL_CONVENTION = 13;
    int NOTIFICATION_TYPE = 14;
    int SYNTAX = 15;
    int MAX_ACCESS = 16;
    int ACCESS = 17;
    int STATUS = 18;
    int DESCRIPTION = 19;
    int DEFVAL = 20;
    int REFERENCE = 21;
    int AUGMENTS = 22;
    int OBJECTS = 23;
    int FROM = 24;
    int BEGIN = 25;
    int END = 26;
    int IMPORTS = 27;
    int READ_ONLY = 28;
    int READ_WRITE = 29;
    int NOT_ACCESSIBLE = 30;
    int ACCESSIBLE_FOR_NOTIFY = 31;
    int READ_CREATE = 32;
    int MANDATORY = 33;
    int DEPRECATED = 34;
    int DEFINITIONS = 35;
    int INTEGER = 36;
    int BITS = 37;
    int SIZE = 38;
    int SEQUENCE_OF = 39;
    int INDEX = 40;
    int SEQUENCE = 41;
    int ENTERPRISE = 42;
    int VARIABLES = 43;
    int CURRENT = 44;
    int MODULE_IDENTITY = 45;
    int LAST_UPDATED = 46;
    int ORGANIZATION = 47;
    int CONTACT_INFO = 48;
    int INTEGER_LITERAL = 49;
    int DECIMAL_LITERAL = 50;
    int STRING_LITERAL = 51;
    int HEX_LITERAL = 52;
    int IDENTIFIER = 53;
    int LETTER = 54;
    int DIGIT = 55;

    /**
     * DEFAULT and AUX are numbered from 0 again, apart from the token kinds, so DEFAULT and EOF
     * share the value 0 without standing for the same thing.
     */
    int DEFAULT = 0;
    int AUX = 1;

    /**
     * Entries 56 to 64 are punctuation such as ::= and .. with no named constant, so code can
     * refer to them only by number. Adding a kind means keeping this array's order in step with
     * the constants above.
     */
    String[] tokenImage = {
		"<EOF>",
		"\" \"",
		"\"\\t\"",
		"\"\\n\"",
		"\"\\r\"",
		"\"\\f\"",
		"\"--\"",
		"<SINGLE_LINE_COMMENT>",
		"<token of kind 8>",
		"\"OBJECT IDENTIFIER\"",
		"\"OCTET STRING\"",
		"\"OBJECT-TYPE\"",
		"\"TRAP-TYPE\"",
		"\"TEXTUAL-CONVENTION\"",
		"\"NOTIFICATION-TYPE\"",
		"\"SYNTAX\"",
		"\"MAX-ACCESS\"",
		"\"ACCESS\"",
		"\"STATUS\"",
		"\"DESCRIPTION\"",
		"\"DEFVAL\"",
		"\"REFERENCE\"",
		"\"AUGMENTS\"",
		"\"OBJECTS\"",
		"\"FROM\"",
		"\"BEGIN\"",
		"\"END\"",
		"\"IMPORTS\"",
		"\"read-only\"",
		"\"read-write\"",
		"\"not-accessible\"",
		"\"accessible-for-notify\"",
		"\"read-create\"",
		"\"mandatory\"",
		"\"deprecated\"",
		"\"DEFINITIONS\"",
		"\"INTEGER\"",
		"\"BITS\"",
		"\"SIZE\"",
		"\"SEQUENCE OF\"",
		"\"INDEX\"",
		"\"SEQUENCE\"",
		"\"ENTERPRISE\"",
		"\"VARIABLES\"",
		"\"current\"",
		"\"MODULE-IDENTITY\"",
		"\"LAST-UPDATED\"",
		"\"ORGANIZATION\"",
		"\"CONTACT-INFO\"",
		"<INTEGER_LITERAL>",
		"<DECIMAL_LITERAL>",
		"<STRING_LITERAL>",
		"<HEX_LITERAL>",
		"<IDENTIFIER>",
		"<LETTER>",
		"<DIGIT>",
		"\"::=\"",
		"\";\"",
		"\",\"",
		"\"{\"",
		"\"}\"",
		"\"(\"",
		"\")\"",
		"\"|\"",
		"\"..\"",
    };

}
