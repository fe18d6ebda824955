/*
 * SQL dialect of the server. Keywords are reserved and matched in upper case: the lexer reads
 * through ANTLRNoCaseFileStream, so every literal here is written in upper case while the token
 * texts keep the original case.
 * Sums, products, disjunctions and conjunctions nest to the right; the evaluators rely on it.
 */
grammar SQLParser;

@parser::members {
	/** Number of parameter markers met so far; a new parser is made for each parse. */
	private int parameterMarkerCount = 0;
}

// ---------------------------------------------------------------- statements

statement
	: ( selectStatement
	  | insertStatement
	  | updateStatement
	  | deleteStatement
	  | createStatement
	  | dropStatement
	  | alterTable
	  | alterTablespace
	  | grantStatement
	  ) SEMI? EOF
	;

selectStatement
	: SELECT DISTINCT? ( STAR | colRef ( COMMA colRef )* ) fromClause whereClause? groupByClause? orderByClause? fetchClause?
	;

colRef
	: sum label?
	;

label
	: AS? identifier
	;

fromClause
	: FROM ( schema DOT )? name
	;

schema
	: identifier
	;

name
	: identifier label?
	;

whereClause
	: WHERE disjunction
	;

groupByClause
	: GROUP BY identifier ( COMMA identifier )*
	;

orderByClause
	: ORDER BY orderBySpec ( COMMA orderBySpec )*
	;

orderBySpec
	: identifier ( ASC | DESC )?
	;

fetchClause
	: FETCH FIRST number? ( ROW | ROWS ) ONLY
	;

insertStatement
	: INSERT INTO ( schema DOT )? name ( LPAREN identifier ( COMMA identifier )* RPAREN )? VALUES LPAREN sum ( COMMA sum )* RPAREN
	;

updateStatement
	: UPDATE ( schema DOT )? name SET updateSpec ( COMMA updateSpec )* whereClause?
	;

updateSpec
	: identifier OP_EQUALS sum
	;

deleteStatement
	: DELETE FROM ( schema DOT )? name whereClause?
	;

// ---------------------------------------------------------------- conditions and expressions

disjunction
	: conjunction ( OR disjunction )?
	;

conjunction
	: bool ( AND conjunction )?
	;

bool
	: NOT bool
	| LPAREN disjunction RPAREN
	| equation
	;

equation
	: sum ( operator sum
	      | IS NOT? NULL
	      | NOT? IN LPAREN constant ( COMMA constant )* RPAREN
	      | LIKE StringLiteral
	      )
	;

operator
	: OP_EQUALS
	| OP_NOT_EQUALS1
	| OP_NOT_EQUALS2
	| OP_GREATER
	| OP_GREATER_THAN_OR_EQUALS
	| OP_LESS
	| OP_LESS_THAN_OR_EQUALS
	;

sum
	: product ( ( PLUS | MINUS ) sum )?
	;

product
	: atom ( ( STAR | DIVIDE ) product )?
	;

atom
	: MINUS? column
	| MINUS? LPAREN sum RPAREN
	| parameterMarker
	| constant
	| caseStatement
	| columnFunction
	;

column
	: identifier
	;

parameterMarker returns [int no]
	: QUESTION { $no = parameterMarkerCount++; }
	;

constant returns [String value]
	: StringLiteral { $value = $StringLiteral.text.substring(1, $StringLiteral.text.length() - 1); }
	| HexLiteral { $value = $HexLiteral.text.substring(2, $HexLiteral.text.length() - 1); }
	| BinaryLiteral { $value = $BinaryLiteral.text.substring(2, $BinaryLiteral.text.length() - 1); }
	| number { $value = $number.text; }
	| NULL { $value = null; }
	;

number
	: MINUS? ( UnsignedInteger | UnsignedDecimal )
	;

identifier returns [String value]
	: ID { $value = $ID.text.toUpperCase(); }
	| QuotedIdentifier { $value = $QuotedIdentifier.text.substring(1, $QuotedIdentifier.text.length() - 1); }
	;

caseStatement
	: simpleCaseStatement
	| complexCaseStatement
	;

simpleCaseStatement
	: CASE colRef ( WHEN sum THEN sum )+ elseClause? END
	;

complexCaseStatement
	: CASE ( WHEN disjunction THEN sum )+ elseClause? END
	;

elseClause
	: ELSE sum
	;

columnFunction
	: HEX LPAREN colRef RPAREN
	| LENGTH LPAREN colRef RPAREN
	| MAX LPAREN colRef ( COMMA colRef )+ RPAREN
	| MIN LPAREN colRef ( COMMA colRef )+ RPAREN
	| SUBSTR LPAREN colRef COMMA sum ( COMMA sum )? RPAREN
	| BITAND LPAREN sum COMMA sum RPAREN
	| BITOR LPAREN sum COMMA sum RPAREN
	| BITXOR LPAREN sum COMMA sum RPAREN
	| BITNOT LPAREN sum RPAREN
	| UPPER LPAREN colRef RPAREN
	| LOWER LPAREN colRef RPAREN
	| STRIP LPAREN colRef ( COMMA StringLiteral ( COMMA StringLiteral )? )? RPAREN
	| TO_CHAR LPAREN colRef ( COMMA StringLiteral )? RPAREN
	| TO_DATE LPAREN colRef ( COMMA StringLiteral )? RPAREN
	| TO_TIME LPAREN colRef ( COMMA StringLiteral )? RPAREN
	| TO_TIMESTAMP LPAREN colRef ( COMMA StringLiteral )? RPAREN
	| CONCAT LPAREN colRef COMMA colRef RPAREN
	| GETVARIABLE LPAREN StringLiteral ( COMMA colRef )? RPAREN
	;

// ---------------------------------------------------------------- CREATE

createStatement
	: createTable
	| createTablespace
	;

createTable
	: CREATE TABLE identifier DOT identifier LPAREN columnDef ( COMMA columnDef )* RPAREN ( IN ( identifier | FILE StringLiteral ) )? whenCondition?
	;

columnDef
	: identifier typeSpec ( NOT NULL )? ( ( USE | USES ) ( usesPath | REMAINING_BYTES ) )? ( IF disjunction )?
	| GROUP identifier ( USE | USES ) usesPath LPAREN columnDef ( COMMA columnDef )* RPAREN
	;

typeSpec
	: ID ( LPAREN number ( COMMA number )? RPAREN )? ( PATTERN StringLiteral )?
	;

usesPath
	: StringLiteral ( DOT StringLiteral )*
	;

whenCondition
	: WHEN disjunction
	;

createTablespace
	: CREATE TABLESPACE identifier? USES fileName READONLY? dfsortClause? tablespaceDescriptionClause?
	| CREATE CSV TABLESPACE identifier? USES fileName READONLY? csvOptions
	;

fileName returns [String fileNameStr]
	: StringLiteral encodingSpec? { $fileNameStr = $StringLiteral.text.substring(1, $StringLiteral.text.length() - 1); }
	;

encodingSpec
	: ENCODING StringLiteral STRICT?
	;

tablespaceDescriptionClause
	: DESCRIBED BY COBOL fileName replacingClause*
	| DESCRIBED BY PL1 fileName
	;

replacingClause
	: REPLACING StringLiteral BY StringLiteral
	;

csvOptions
	: ( coldelOption
	  | chardelOption
	  | decptOption
	  | headerOption
	  | boolvaluesOption
	  | csvQuoteMode
	  | cacheSize
	  )*
	;

coldelOption
	: COLDEL constant
	;

chardelOption
	: CHARDEL constant
	;

decptOption
	: DECPT constant
	;

headerOption
	: HEADER ( YES | NO )
	;

boolvaluesOption
	: BOOLVALUES LPAREN constant COMMA constant RPAREN
	;

csvQuoteMode
	: QUOTE ( ALL | STRINGS | MINIMAL | NONE )
	;

cacheSize
	: CACHESIZE number ( KB | MB )?
	;

dfsortClause
	: DFSORT ( THRESHOLD number )? ( OPTIONS StringLiteral ( COMMA StringLiteral )* )?
	;

// ---------------------------------------------------------------- ALTER and DROP

alterTable
	: ALTER TABLE schema DOT name ( ALTER COLUMN identifier SET DATA TYPE typeSpec | whenCondition )
	;

alterTablespace
	: ALTER TABLESPACE identifier ( dfsortClause | DEACTIVATE DFSORT | tablespaceDescriptionClause | USES fileName )? csvOptions
	;

dropStatement
	: dropTable
	| dropTablespace
	;

dropTable
	: DROP TABLE schema DOT name
	;

dropTablespace
	: DROP TABLESPACE ( identifier | fileName ) PURGE?
	;

// ---------------------------------------------------------------- GRANT and REVOKE

grantStatement
	: grantTable
	| grantUser
	| revokeTable
	| revokeUser
	;

grantTable
	: GRANT ( ALL PRIVILEGES? | tablePermission ( COMMA tablePermission )* ) ON TABLE? ( schema DOT )? name TO userSpecs
	;

revokeTable
	: REVOKE ( ALL PRIVILEGES? | tablePermission ( COMMA tablePermission )* ) ON TABLE? ( schema DOT )? name FROM userSpecs
	;

grantUser
	: GRANT userPermission ( COMMA userPermission )* TO userSpecs
	;

revokeUser
	: REVOKE userPermission ( COMMA userPermission )* FROM userSpecs
	;

tablePermission
	: SELECT
	| INSERT
	| UPDATE
	| DELETE
	;

userPermission
	: SYSADM
	| CREATETB
	| CREATETS
	| DROPTB
	| DROPTS
	;

userSpecs
	: userSpec ( COMMA userSpec )*
	;

userSpec
	: ID
	;

// ---------------------------------------------------------------- lexer

ALL : 'ALL' ;
ALTER : 'ALTER' ;
AND : 'AND' ;
AS : 'AS' ;
ASC : 'ASC' ;
BITAND : 'BITAND' ;
BITNOT : 'BITNOT' ;
BITOR : 'BITOR' ;
BITXOR : 'BITXOR' ;
BOOLVALUES : 'BOOLVALUES' ;
BY : 'BY' ;
CACHESIZE : 'CACHESIZE' ;
CASE : 'CASE' ;
CHARDEL : 'CHARDEL' ;
COBOL : 'COBOL' ;
COLDEL : 'COLDEL' ;
COLUMN : 'COLUMN' ;
CONCAT : 'CONCAT' ;
CREATE : 'CREATE' ;
CREATETB : 'CREATETB' ;
CREATETS : 'CREATETS' ;
CSV : 'CSV' ;
DATA : 'DATA' ;
DEACTIVATE : 'DEACTIVATE' ;
DECPT : 'DECPT' ;
DELETE : 'DELETE' ;
DESC : 'DESC' ;
DESCRIBED : 'DESCRIBED' ;
DFSORT : 'DFSORT' ;
DISTINCT : 'DISTINCT' ;
DROP : 'DROP' ;
DROPTB : 'DROPTB' ;
DROPTS : 'DROPTS' ;
ELSE : 'ELSE' ;
ENCODING : 'ENCODING' ;
END : 'END' ;
FETCH : 'FETCH' ;
FILE : 'FILE' ;
FIRST : 'FIRST' ;
FROM : 'FROM' ;
GETVARIABLE : 'GETVARIABLE' ;
GRANT : 'GRANT' ;
GROUP : 'GROUP' ;
HEADER : 'HEADER' ;
HEX : 'HEX' ;
IF : 'IF' ;
IN : 'IN' ;
INSERT : 'INSERT' ;
INTO : 'INTO' ;
IS : 'IS' ;
KB : 'KB' ;
LENGTH : 'LENGTH' ;
LIKE : 'LIKE' ;
LOWER : 'LOWER' ;
MAX : 'MAX' ;
MB : 'MB' ;
MIN : 'MIN' ;
MINIMAL : 'MINIMAL' ;
NO : 'NO' ;
NONE : 'NONE' ;
NOT : 'NOT' ;
NULL : 'NULL' ;
ON : 'ON' ;
ONLY : 'ONLY' ;
OPTIONS : 'OPTIONS' ;
OR : 'OR' ;
ORDER : 'ORDER' ;
PATTERN : 'PATTERN' ;
PL1 : 'PL1' ;
PRIVILEGES : 'PRIVILEGES' ;
PURGE : 'PURGE' ;
QUOTE : 'QUOTE' ;
READONLY : 'READONLY' ;
REMAINING_BYTES : 'REMAINING_BYTES' ;
REPLACING : 'REPLACING' ;
REVOKE : 'REVOKE' ;
ROW : 'ROW' ;
ROWS : 'ROWS' ;
SELECT : 'SELECT' ;
SET : 'SET' ;
STRICT : 'STRICT' ;
STRINGS : 'STRINGS' ;
STRIP : 'STRIP' ;
SUBSTR : 'SUBSTR' ;
SYSADM : 'SYSADM' ;
TABLE : 'TABLE' ;
TABLESPACE : 'TABLESPACE' ;
THEN : 'THEN' ;
THRESHOLD : 'THRESHOLD' ;
TO : 'TO' ;
TO_CHAR : 'TO_CHAR' ;
TO_DATE : 'TO_DATE' ;
TO_TIME : 'TO_TIME' ;
TO_TIMESTAMP : 'TO_TIMESTAMP' ;
TYPE : 'TYPE' ;
UPDATE : 'UPDATE' ;
UPPER : 'UPPER' ;
USE : 'USE' ;
USES : 'USES' ;
VALUES : 'VALUES' ;
WHEN : 'WHEN' ;
WHERE : 'WHERE' ;
YES : 'YES' ;

OP_EQUALS : '=' ;
OP_NOT_EQUALS1 : '<>' ;
OP_NOT_EQUALS2 : '!=' ;
OP_GREATER_THAN_OR_EQUALS : '>=' ;
OP_GREATER : '>' ;
OP_LESS_THAN_OR_EQUALS : '<=' ;
OP_LESS : '<' ;

PLUS : '+' ;
MINUS : '-' ;
STAR : '*' ;
DIVIDE : '/' ;
LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;
DOT : '.' ;
SEMI : ';' ;
QUESTION : '?' ;

HexLiteral : 'X\'' [0-9A-F]* '\'' ;
BinaryLiteral : 'B\'' [01]* '\'' ;
StringLiteral : '\'' ( ~'\'' | '\'\'' )* '\'' ;

UnsignedDecimal : [0-9]+ '.' [0-9]* | '.' [0-9]+ ;
UnsignedInteger : [0-9]+ ;

ID : [A-Z_] [A-Z0-9_]* ;
QuotedIdentifier : '"' ~'"'+ '"' ;

LINE_COMMENT : '--' ~[\r\n]* -> skip ;
BLOCK_COMMENT : '/*' .*? '*/' -> skip ;
WS : [ \t\r\n\f]+ -> skip ;
