parser grammar ProgressParser;

options { tokenVocab = ProgressLexer; }

// Only top-level DO blocks are in program's doStatement() list.
program : (doStatement | statement)* EOF;

// DO, its header (as in DO WHILE x:), ':', its body, END '.'.
doStatement : DO ~(COLON | DOT)* COLON (doStatement | statement)* END DOT;

// Any other statement: its tokens up to its '.'.
statement : ~(DO | END | DOT)* DOT;
