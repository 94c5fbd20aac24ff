lexer grammar ProgressLexer;

options { caseInsensitive = true; }

@header {
import java.util.List;
import java.util.Map;
}

@members {
/** Semantic type name, from AntlrLspAdapter.TOKEN_TYPES, of each highlighted token type. */
public static final Map<Integer, String> types = Map.ofEntries(
        Map.entry(DO, "keyword"), Map.entry(END, "keyword"), Map.entry(MESSAGE, "keyword"),
        Map.entry(VARIABLE, "keyword"), Map.entry(DEFINE, "keyword"), Map.entry(AS, "keyword"),
        Map.entry(COLON, "delimiter"), Map.entry(DOT, "delimiter"), Map.entry(PUNCTUATION, "delimiter"),
        Map.entry(OPERATOR, "operator"), Map.entry(STRING, "string"), Map.entry(COMMENT, "comment"),
        Map.entry(INCLUDE, "include"), Map.entry(ID, "variable"));

/** The keyword words, upper case, offered by completion. */
public static final List<String> keywords = List.of("DO", "END", "MESSAGE", "VARIABLE", "DEFINE", "AS");
}

DO : 'DO';
END : 'END';
MESSAGE : 'MESSAGE';
VARIABLE : 'VARIABLE';
DEFINE : 'DEFINE';
AS : 'AS';
COLON : ':';
DOT : '.';
PUNCTUATION : [(),];
OPERATOR : '<=' | '>=' | '<>' | [=+\-*/<>];
STRING : '"' ~["]* '"';
COMMENT : '/*' .*? '*/' -> channel(HIDDEN);
WS : [ \t\r\n]+ -> channel(HIDDEN);
// An include reference stands alone, with no '.' after it.
INCLUDE : '{' ~[}]* '}' -> channel(HIDDEN);
NUMBER : [0-9]+ ('.' [0-9]+)?;
ID : [A-Z_] [A-Z0-9_-]*;
