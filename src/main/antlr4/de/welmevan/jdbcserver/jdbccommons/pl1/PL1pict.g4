/*
 * PL/I PICTURE specifications, e.g. 'S999V99', 'X(8)A' or '99V9E+99'. The enclosing quotes and
 * blanks are skipped, so the text may be given with or without them.
 */
grammar PL1pict;

pictSpec : ( charPict | floatPict | numPict ) EOF ;

// a character picture has at least one A or X; 9 is allowed around them
charPict : ( repeatSpec? NINE )* charSeq ( charSeq | repeatSpec? NINE )* ;

charSeq : repeatSpec? ( A | X ) ;

floatPict : numPict ( E | K ) numPict ;

numPict : numSeq+ ( decimalSpec numSeq* )? ;

numSeq
    : repeatSpec? ( nineSeq | Z | ASTER | Y | S | PLUS | MINUS | T | I | R )
    | insertChar
    | currencySpec
    ;

nineSeq : NINE ;

insertChar : repeatSpec? ( B | COMMA | DOT | SLASH ) ;

decimalSpec : V ;

currencySpec : DOLLAR ;

repeatSpec : '(' ( DIGIT | NINE )+ ')' ;

A      : [Aa] ;
X      : [Xx] ;
E      : [Ee] ;
K      : [Kk] ;
V      : [Vv] ;
Z      : [Zz] ;
Y      : [Yy] ;
S      : [Ss] ;
T      : [Tt] ;
I      : [Ii] ;
R      : [Rr] ;
B      : [Bb] ;
NINE   : '9' ;
DIGIT  : [0-8] ;
ASTER  : '*' ;
PLUS   : '+' ;
MINUS  : '-' ;
COMMA  : ',' ;
DOT    : '.' ;
SLASH  : '/' ;
DOLLAR : '$' ;
LPAREN : '(' ;
RPAREN : ')' ;
QUOTE  : '\'' -> skip ;
WS     : [ \t\r\n]+ -> skip ;
// any other character reaches the parser and fails the parse there
OTHER  : . ;
