/*
 * PL/I DECLARE statements (record layouts), read by PL1declNodeVisitor through PL1Utils.
 * The input stream upper-cases what the lexer sees, so keywords are written in upper case;
 * token texts keep the source case. PL1Utils fails the parse on any ambiguity report, so
 * every decision here is meant to be decidable without full context.
 */
grammar PL1decl;

@lexer::members {
    /** Parenthesis depth and last token type: a word right after DCL, after a comma or after a
     *  level number (outside parentheses) is an item name, even if it is spelled like a keyword. */
    private int depth = 0;
    private int lastType = -1;

    @Override
    public Token emit() {
        int type = getType();
        String text = getText();
        if (type != ID && depth == 0 && !text.isEmpty() && Character.isLetter(text.charAt(0))
                && (lastType == DECLARE || lastType == COMMA || lastType == INT
                    || lastType == ALIAS || lastType == ORDINAL)) {
            setType(ID);
        } else if (type == LPAREN) {
            depth++;
        } else if (type == RPAREN) {
            depth--;
        } else if (type == SEMI) {
            depth = 0;
        }
        lastType = getType();
        return super.emit();
    }
}

// -- statements

declStmtList : ( declStmt | defnStmt )+ EOF ;

declStmt : DECLARE declList ';' ;

declList : declItem ( ',' declItem )* ;

declItem : INT? ( ID | ASTER ) dimAttr? attrList? ;

attrList : ( dataAttr | nonDataAttr | DIMENSION dimAttr )+ ;

defnStmt : DEFINE ( structDefn | aliasDefn | ordinalDefn ) ';' ;

structDefn : STRUCTURE declList ;

aliasDefn : ALIAS ID ( litNumAttr+ ( precision litNumAttr* )? )? ;

ordinalDefn : ORDINAL ID '(' ordValueList ')' ( litNumAttr+ precision? )? ;

ordValueList : ID ( VALUE '(' INT ')' )? ( ',' ID ( VALUE '(' INT ')' )? )* ;

// -- attributes

dataAttr
    : numericAttr
    | stringAttr
    | pictAttr
    | areaAttr
    | initAttr
    | litDataAttr
    ;

nonDataAttr
    : scopeAttr
    | storageAttr
    | basedAttr
    | defAttr
    | likeAttr
    | offsetAttr
    | labelAttr
    | POINTER
    ;

litDataAttr : ALIGNED | UNALIGNED | UNION | CELL ;

numericAttr : litNumAttr+ precision litNumAttr* ;

litNumAttr : FIXED | FLOAT | BINARY | DECIMAL | REAL | COMPLEX | SIGNED | UNSIGNED ;

precision : '(' INT ( ',' INT )? ')' ;

stringAttr
    : ( CHARACTER | BIT | GRAPHIC | WIDECHAR ) '(' lengthSpec referSpec? ')'
      ( VARYING | VARYING4 | VARYINGZ | NONVARYING )?
    ;

lengthSpec : ASTER | expr ;

referSpec : REFER '(' ID ')' ;

pictAttr : PICTURE ( CHARSTRING | QCHARSTRING ) ;

areaAttr : AREA ( '(' ( ASTER | expr ) ')' )? ;

dimAttr : DIMACROSS? '(' boundSpec ( ',' boundSpec )* ')' ;

boundSpec : ( lowerBound ':' )? upperBound ;

lowerBound : expr referSpec? ;

upperBound : expr referSpec? ;

scopeAttr : EXTERNAL ( '(' string ')' )? | INTERNAL ;

storageAttr : STATIC | AUTOMATIC | CONTROLLED ;

basedAttr : BASED ( '(' expr ')' )? ;

defAttr : DEFINED ( '(' expr ')' | basicRef ) ( POSITION '(' expr ')' )? ;

likeAttr : LIKE basicRef ( '.' basicRef )* ;

offsetAttr : OFFSET ( '(' basicRef? ')' )? ;

labelAttr : LABEL ( '(' basicRef ( ',' basicRef )* ')' )? ;

// -- INITIAL: parsed, the values are not used

initAttr : INIT ( '(' initItemList ')' | CALL initCall ) ;

initCall : ID argList? ;

initItemList : initItem ( ',' initItem )* ;

initItem : ASTER | initConst | initIteration | fcnExpr | basicRef ;

// a string after the factor is a replString, so it is not offered here
initIteration
    : '(' ( INT | ASTER ) ')'
      ( ASTER
      | '(' initItemList ')'
      | ( PLUS | MINUS )? ( fixedConst | imgNumber | sterling )
      | fcnExpr
      | basicRef
      )
    ;

initConst
    : replString
    | string
    | ( PLUS | MINUS )? ( fixedConst | imgNumber | sterling )
    ;

replString : '(' INT ')' string ;

string : CHARSTRING | QCHARSTRING | SUFFIXSTRING ;

fixedConst : INT | DECNUM | FLOATNUM ;

imgNumber : IMGNUM ;

sterling : STERLINGNUM ;

// -- expressions: the operators sit in loops, the visitor evaluates the first operation

expr : numExpr | constant | reference ;

numExpr : multExpr ( addOp multExpr )* ;

multExpr : powerExpr ( multOp powerExpr )* ;

powerExpr : atomicExpr ( powerOp atomicExpr )* ;

atomicExpr
    : ( PLUS | MINUS )? '(' numExpr ')'
    | ID
    | number
    ;

number : ( PLUS | MINUS )? ( INT | DECNUM | FLOATNUM ) ;

addOp : PLUS | MINUS ;

multOp : ASTER | SLASH ;

powerOp : POWER ;

// a bare number or name is a numExpr, so these need more than one token
constant : string ;

reference : basicRef ( '.' basicRef )+ | fcnExpr ;

basicRef : ID ;

fcnExpr : ID argList ;

argList : '(' ( expr ( ',' expr )* )? ')' ;

// -- lexer

DECLARE     : 'DECLARE' | 'DCL' ;
DEFINE      : 'DEFINE' ;
STRUCTURE   : 'STRUCTURE' ;
ALIAS       : 'ALIAS' ;
ORDINAL     : 'ORDINAL' ;
VALUE       : 'VALUE' ;

FIXED       : 'FIXED' ;
FLOAT       : 'FLOAT' ;
BINARY      : 'BINARY' | 'BIN' ;
DECIMAL     : 'DECIMAL' | 'DEC' ;
REAL        : 'REAL' ;
COMPLEX     : 'COMPLEX' | 'CPLX' ;
SIGNED      : 'SIGNED' ;
UNSIGNED    : 'UNSIGNED' ;

CHARACTER   : 'CHARACTER' | 'CHAR' ;
BIT         : 'BIT' ;
GRAPHIC     : 'GRAPHIC' ;
WIDECHAR    : 'WIDECHAR' | 'WCHAR' ;
VARYING     : 'VARYING' | 'VAR' ;
VARYING4    : 'VARYING4' ;
VARYINGZ    : 'VARYINGZ' | 'VARZ' ;
NONVARYING  : 'NONVARYING' | 'NONVAR' ;
REFER       : 'REFER' ;

PICTURE     : 'PICTURE' | 'PIC' ;
AREA        : 'AREA' ;
INIT        : 'INITIAL' | 'INIT' ;
CALL        : 'CALL' ;

ALIGNED     : 'ALIGNED' ;
UNALIGNED   : 'UNALIGNED' | 'UNAL' ;
UNION       : 'UNION' ;
CELL        : 'CELL' ;
DIMENSION   : 'DIMENSION' | 'DIM' ;
DIMACROSS   : 'DIMACROSS' ;

EXTERNAL    : 'EXTERNAL' | 'EXT' ;
INTERNAL    : 'INTERNAL' ;
STATIC      : 'STATIC' ;
AUTOMATIC   : 'AUTOMATIC' | 'AUTO' ;
CONTROLLED  : 'CONTROLLED' | 'CTL' ;
BASED       : 'BASED' ;
DEFINED     : 'DEFINED' | 'DEF' ;
POSITION    : 'POSITION' | 'POS' ;
LIKE        : 'LIKE' ;
OFFSET      : 'OFFSET' ;
LABEL       : 'LABEL' ;
POINTER     : 'POINTER' | 'PTR' ;

// the exponent letter is upper-cased, the visitor looks for 'E'
FLOATNUM    : ( DIGITS ( '.' DIGIT* )? | '.' DIGITS ) 'E' [+-]? DIGITS { setText(getText().toUpperCase()); } ;
DECNUM      : DIGITS '.' DIGIT* | '.' DIGITS ;
IMGNUM      : ( DIGITS ( '.' DIGIT* )? | '.' DIGITS ) 'I' ;
STERLINGNUM : DIGITS 'L' DIGITS 'S' DIGITS ( '.' DIGITS )? 'D' ;
INT         : DIGITS ;

CHARSTRING  : '\'' ( ~'\'' | '\'\'' )* '\'' ;
QCHARSTRING : '"' ( ~'"' | '""' )* '"' ;
SUFFIXSTRING : ( CHARSTRING | QCHARSTRING ) ( 'B' | 'B4' | 'BX' | 'X' | 'G' | 'GX' | 'WX' ) ;

ID          : [A-Z@#$_] [A-Z0-9@#$_]* ;

POWER       : '**' ;
ASTER       : '*' ;
SLASH       : '/' ;
PLUS        : '+' ;
MINUS       : '-' ;
LPAREN      : '(' ;
RPAREN      : ')' ;
COMMA       : ',' ;
SEMI        : ';' ;
COLON       : ':' ;
DOT         : '.' ;

COMMENT     : '/*' .*? '*/' -> skip ;
WS          : [ \t\r\n\f]+ -> skip ;
// any other character reaches the parser and fails the parse there
OTHER       : . ;

fragment DIGITS : DIGIT+ ;
fragment DIGIT  : [0-9] ;
