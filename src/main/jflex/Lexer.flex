/*
 * Lexer for rewrite systems in the format that RewriteSystemImpl.toString writes.
 * A symbol is any run of characters other than white space, "(", ")", "," and "|"
 * that is not "->" or "==".
 */
package dranerix.parsing;

import java_cup.runtime.Symbol;

%%

%class Lexer
%public
%unicode
%cup
%line
%column

%{
	private Symbol symbol(int type) {
		return new Symbol(type, yyline + 1, yycolumn + 1, yytext());
	}
%}

%%

"("                { return symbol(sym.LPAREN); }
")"                { return symbol(sym.RPAREN); }
","                { return symbol(sym.COMMA); }
"|"                { return symbol(sym.BAR); }
"->"               { return symbol(sym.ARROW); }
"=="               { return symbol(sym.EQUALS); }
"VAR"              { return symbol(sym.VAR); }
"RULES"            { return symbol(sym.RULES); }
"STRATEGY"         { return symbol(sym.STRATEGY); }
"INNERMOST"        { return symbol(sym.INNERMOST); }
"OUTERMOST"        { return symbol(sym.OUTERMOST); }
"CONTEXTSENSITIVE" { return symbol(sym.CONTEXTSENSITIVE); }
[ \t\r\n\f]+       { /* white space separates symbols */ }
[^ \t\r\n\f(),|]+  { return symbol(sym.SYMBOL); }
<<EOF>>            { return new Symbol(sym.EOF, yyline + 1, yycolumn + 1, null); }
