package net.dorroria.ccps.script.lua;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.Token;

/**
 * A very simple Lua parser. This parser builds an AST made of Statement objects.
 */
public class LuaParser {
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Stores a list of symbols seperating a variable name from a function name
     */
    protected static HashSet<String> functionSeperators;

    /**
     * Stores a list of tokens acceptable in a logic statement
     */
    protected static HashSet<String> logicTokens;

    /**
     * Stores a list of tokens representing statements that end another statement
     */
    protected static HashSet<String> endTokens;

    /**
     * Stores a list of tokens denoting conditionals
     */
    protected static HashSet<String> conditionalTokens;

    static {
        functionSeperators = new HashSet<String>();
        functionSeperators.add(".");
        functionSeperators.add(":");
        logicTokens = new HashSet<String>();
        logicTokens.add("true");
        logicTokens.add("false");
        logicTokens.add("not");
        endTokens = new HashSet<String>();
        endTokens.add(";");
        endTokens.add("end");
        endTokens.add("else");
        endTokens.add("elseif");
        conditionalTokens = new HashSet<String>();
        conditionalTokens.add("if");
        conditionalTokens.add("end");
        conditionalTokens.add("else");
        conditionalTokens.add("elseif");
        conditionalTokens.add("<EOF>");
    }

    /**
     * Returns an empty list for a null script. Any Throwable while lexing or parsing is logged,
     * and the statements parsed before it are still returned. The trimmed script is turned into
     * bytes with the platform default charset.
     */
    public static List<Statement> parse(String script, Object self, HashSet<String> localVariableNames) {
        List<Statement> statements = new ArrayList<>();
        if (script != null) {
            try {
                CharStream input = new ANTLRInputStream(new ByteArrayInputStream(script.trim().getBytes()));
                LuaLexer lexer = new LuaLexer(input);
                parse(new LexerReader(lexer), statements, self, localVariableNames);
            } catch (Throwable e) {
                LOG.errorShowAlert(LuaParser.class, "Failed to parse: " + script, e);
            }
        }
        return statements;
    }

    /**
     * Parses the script generating the AST
     *
     * @param statements The list in which to place the AST
     */
    private static void parse(LexerReader lexerReader, List<Statement> statements, Object self, HashSet<String> localVariableNames) {
        Statement statement;
        while (true) {
            // Must run before peekedTokens is read directly below. Its own result is discarded.
            lexerReader.getPeeked(0);
            // Token type -1 marks the end of the input
            if (lexerReader.peekedTokens.get(0).getType() == LuaLexer.EOF) {
                break;
            }
            Token firstToken = lexerReader.peekedTokens.get(0);
            // The previous statement is passed along only for the warning logged on a stray ")".
            statement = handle(lexerReader, null, self, localVariableNames, statements.size() > 0 ? statements.get(statements.size() - 1) : null);
            if (statement != null) {
                statements.add(statement);
            } else {
                skipUnread(lexerReader, firstToken);
            }
        }
    }

    /**
     * Reads past the given token when handle left it as the next one, as for an unsupported
     * global assignment or receiverless call, so the loop calling handle moves on.
     */
    private static void skipUnread(LexerReader lexerReader, Token firstToken) {
        lexerReader.getPeeked(0);
        if (lexerReader.peekedTokens.get(0) == firstToken) {
            lexerReader.getValue();
        }
    }

    /**
     * Handles a statement. This method is designed to be recursivive to allow an infinite nesting of statements as arguments.
     * This parser does NOT support complex statements as functions receivers or other advanced stuff.
     *
     * @param lexerReader The LexerReader from which tokens will be obtained
     * @param receiver    The receiver of the current statement. This is used by the function call statement.
     * @return A Statement representing the handled element.
     */
    private static Statement handle(LexerReader lexerReader, Statement receiver, Object self, HashSet<String> localVariableNames, Statement prevStatement) {
        // Parses one element, then loops with it as the receiver while the next token is "." or
        // ":". So "self:a():b()" becomes a call to b on the result of a. Returns null when an end
        // token or an unrecognised token is met with nothing built.
        Statement curStatement = null;
        while (true) {
            curStatement = null;
            String token = lexerReader.peek(0);
            if (token.equals(")")) {
                LOG.warn(LuaParser.class, "Extra end bracket located. Throwing it away." + (prevStatement != null ? ("Previous Statement: " + prevStatement.toString()) : ""));
                lexerReader.getValue();
                return curStatement;
            } else if (endTokens.contains(token)) {
                // ";" and "end" are consumed here. "else" and "elseif" stay in the stream so
                // handleConditional can read them.
                if (token.equals(";") || token.equals("end") || token.equals("<EOF>")) {
                    lexerReader.getValue();
                }
                break;
            } else if (token.equals("if")) {
                curStatement = handleConditional(lexerReader, self, localVariableNames);
            } else if (token.equals("for")) {
                curStatement = handleFor(lexerReader, self, localVariableNames);
            } else if (token.equals("return")) {
                // parseArguments discards the "return" token itself, then reads up to ";". Only
                // the first value is kept, and "return;" yields a Return of a new Bool.
                List<Statement> statements = parseArguments(lexerReader, ";", self, localVariableNames);
                if (statements.size() > 0) {
                    curStatement = new Return(statements.get(0));
                } else {
                    curStatement = new Return(new Bool());
                }
            } else if (token.equals("local")) {
                lexerReader.getValue();
                String variableName = lexerReader.getValue();
                // Only "local name = value" produces a statement, and parseArguments discards the
                // "=". Without "=" or a value, the name is consumed and nothing is returned.
                if (lexerReader.peek(0).equals("=")) {
                    List<Statement> statements = parseArguments(lexerReader, ";", self, localVariableNames);
                    if (statements.size() > 0) {
                        curStatement = new LocalVariableAssignment(variableName, statements.get(0));
                        // The name is registered only after its value is parsed. The set is never
                        // pruned, so the name parses as a local for the rest of the script.
                        localVariableNames.add(variableName);
                        return curStatement;
                    }
                }
            } else if (token.equals("not")) {
                lexerReader.getValue();
                // "not" negates the whole next statement, including any call chain it builds.
                Statement statement = handle(lexerReader, null, self, localVariableNames, prevStatement);
                curStatement = new Bool(statement);
                return curStatement;
            } else if (logicTokens.contains(token)) {
                curStatement = new Bool(lexerReader);
            } else if ("\"\"".equals(token)) {
                lexerReader.getValue();
                curStatement = new StringConstant("");
                return curStatement;
            } else if (localVariableNames.contains(token)) {
                // A local followed by an end token or ")" stands alone. Anything else is parsed as
                // a member access on it.
                LocalVariable variable = new LocalVariable(lexerReader.getValue());
                String nextToken = lexerReader.peek(0);
                if (endTokens.contains(nextToken) || nextToken.equals(")")) {
                    curStatement = variable;
                } else {
                    curStatement = handle(lexerReader, variable, self, localVariableNames, prevStatement);
                }
            } else {
                String secondToken = lexerReader.peek(1);
                String thirdToken = lexerReader.peek(2);
                if (receiver != null) {
                    // With a receiver the current token is the separator: ". name (" is a call and
                    // ". name" a map lookup by key. Any other token leaves curStatement null, so
                    // the receiver is returned as it is.
                    if (functionSeperators.contains(token) && thirdToken.equals("(")) {
                        curStatement = new FunctionCall(receiver, lexerReader.getValue(), lexerReader.getValue(), parseArguments(lexerReader, ")", self, localVariableNames));
                    } else if (functionSeperators.contains(token) && !thirdToken.equals("(")) {
                        lexerReader.getValue();
                        String key = lexerReader.getValue();
                        curStatement = new HashMapCall(receiver, null, key);
                    }
                } else {
                    String fourthToken = lexerReader.peek(3);
                    // Matches "a.b(" and "a:b(". The getValue calls rely on Java evaluating
                    // arguments left to right: receiver, separator, name, then the argument list
                    // starting at "(".
                    if (functionSeperators.contains(secondToken) && fourthToken.equals("(")) {
                        curStatement = new FunctionCall(
                                getReceiver(lexerReader.getValue()),
                                lexerReader.getValue(),
                                lexerReader.getValue(),
                                parseArguments(lexerReader, ")", self, localVariableNames)
                        );
                    } else {
                        String sixthToken = lexerReader.peek(5);
                        // Matches "a.b.c" not followed by "(". For example, "self.props.size"
                        // gives HashMapCall(Self, "props", "size").
                        if (secondToken.equals(".") && fourthToken.equals(".") && !sixthToken.equals("(")) {
                            Statement mapReceiver = getReceiver(lexerReader.getValue());
                            lexerReader.getValue();
                            String name = lexerReader.getValue();
                            lexerReader.getValue();
                            String key = lexerReader.getValue();
                            curStatement = new HashMapCall(mapReceiver, name, key);
                        } else if (secondToken.equals(".")) {
                            // For example, "self.maxValue" becomes a call to getMaxValue on Self
                            // with no arguments.
                            Statement funcReceiver = getReceiver(lexerReader.getValue());
                            String seperator = lexerReader.getValue();
                            String name = lexerReader.getValue();
                            //Lua uses function seperators to denote both functions and member variables.
                            //A member reference without brackets is turned into a getter call:
                            //if the found name is "string", the function getString() is requested.
                            name = "get" + new String("" + name.charAt(0)).toUpperCase(Locale.ROOT) + name.substring(1);
                            curStatement = new FunctionCall(funcReceiver, seperator, name, new ArrayList<Statement>());
                        }
                    }
                }
            }
            // Null with a receiver ends the chain and returns what has been built. A following "."
            // or ":" makes the current statement the receiver for the next pass.
            if (curStatement == null) {
                if (receiver != null) {
                    curStatement = receiver;
                }
                break;
            } else if (functionSeperators.contains(lexerReader.peek(0))) {
                receiver = curStatement;
            } else {
                break;
            }
        }
        return curStatement;
    }

    /**
     * Gets a receiver based on the value. If this value is "self", then a Self object is returned. Otherwise a StringConstant
     * with the token value is returned
     *
     * @param value The receiver to get
     * @return A Statement representing the receiver
     */
    private static Statement getReceiver(String value) {
        // Only the literal "self" maps to Self. Any other name, including a local variable,
        // becomes a StringConstant holding the name.
        return value != null && value.equals("self") ? new Self() : new StringConstant(value);
    }

    /**
     * Handles a conditional (Lua 'if'). This is done by simply handling the next statement until a conditional token
     * is reached (if/else/elseif/end).
     *
     * @param lexerReader The LexerReader from which tokens and positions in the token-stream are stored
     * @return A Conditional object representing the conditional ('if')
     */
    private static Conditional handleConditional(LexerReader lexerReader, Object self, HashSet<String> localVariableNames) {
        // Each call consumes one of if, elseif, else or end and recurses for the next branch. "if
        // (a) then self:x() else self:y() end" gives a Conditional on a with body self:x(), linked
        // to one with no condition and body self:y(). The call that reads "end" returns null and
        // ends the chain.
        Conditional conditional = new Conditional();
        String value = lexerReader.getValue();
        if (value.equals("end") || value.equals("<EOF>")) {
            conditional = null;
        } else {
            if (value.equals("if") || value.equals("elseif")) {
                // Conditions must be bracketed: parseArguments discards "(" and reads to ")". Only
                // the first value becomes the condition.
                List<Statement> conditions = parseArguments(lexerReader, ")", self, localVariableNames);
                if (conditions != null && conditions.size() > 0) {
                    conditional.setCondition(conditions.get(0));
                }
                // Discards the token after ")", the "then".
                lexerReader.getValue();
            }
            ArrayList<Statement> bodyStatements = new ArrayList<>();
            // The body stops before else, elseif or end, leaving that token for the recursive
            // call.
            parseConditionalStatement(lexerReader, bodyStatements, self, localVariableNames);
            conditional.setBodyStatements(bodyStatements);
            Conditional nextCondition = handleConditional(lexerReader, self, localVariableNames);
            if (nextCondition != null) {
                conditional.setNextCondition(nextCondition);
            }
        }
        return conditional;
    }

    /**
     * Handles a "for" statement. THis is done by parsing the arguments and the body statements
     *
     * @param lexerReader The LexerReader from which tokens and positions in the token-stream are stored
     * @return A For object representing the For statement
     */
    private static For handleFor(LexerReader lexerReader, Object self, HashSet<String> localVariableNames) {
        // Expects "for i, v in f(t) do ... end" or "for v in f(t) do ... end". Both names become
        // locals for the rest of the script.
        List<Statement> statements;
        lexerReader.getValue();
        boolean indexed = true;
        if ("in".equals(lexerReader.peek(1))) {
            indexed = false;
        }
        String indexToken = null;
        if (indexed) {
            indexToken = lexerReader.getValue();
            localVariableNames.add(indexToken);
            lexerReader.getValue(); // Remove the comma
        }
        String varToken = lexerReader.getValue();
        localVariableNames.add(varToken);
        lexerReader.getValue(); // Remove the in
        // Discards the iterator function name, such as "pairs". parseArguments then discards "(",
        // so only the argument t is kept as the collection.
        lexerReader.getValue();
        statements = parseArguments(lexerReader, ")", self, localVariableNames);
        lexerReader.getValue(); // Remove the do
        ArrayList<Statement> bodyStatements = new ArrayList<Statement>();
        Statement statement;
        // Stops on a top-level "end" or at the end of input. A nested if or for consumes its own "end" first.
        while (!lexerReader.peek(0).equals("end") && !lexerReader.peek(0).equals("<EOF>")) {
            Token firstToken = lexerReader.peekedTokens.get(0);
            statement = handle(lexerReader, null, self, localVariableNames, null);
            if (statement != null) {
                bodyStatements.add(statement);
            } else {
                skipUnread(lexerReader, firstToken);
            }
        }
        lexerReader.getValue(); // Move past the end of the 'for'
        // statements.get(0) throws when the brackets are empty, and the public parse logs it.
        return new For(indexToken, varToken, statements.get(0), bodyStatements);
    }

    /**
     * This method parses a list of statements until the first conditional token is hit (else/elseif/end). If an "if"
     * is hit the statement will continue to be parsed (because this is an entirely different, nested conditional)
     *
     * @param lexerReader    The LexerReader from which tokens and positions in the token-stream are stored
     * @param statementsList The list in which statements will be added
     */
    private static void parseConditionalStatement(LexerReader lexerReader, List<Statement> statementsList, Object self, HashSet<String> localVariableNames) {
        Statement statement;
        // An "if" continues the body, because handle parses it as a nested conditional that
        // consumes its own "end".
        while (!conditionalTokens.contains(lexerReader.peek(0)) || "if".equals(lexerReader.peek(0))) {
            Token firstToken = lexerReader.peekedTokens.get(0);
            statement = handle(lexerReader, null, self, localVariableNames, null);
            if (statement != null) {
                statementsList.add(statement);
            } else {
                skipUnread(lexerReader, firstToken);
            }
        }
    }

    /**
     * Parses arguments for a function. The arguments to parse are denoted as going to a specific end bracket.
     *
     * @param lexerReader The LexerReader from which tokens and positions in the token-stream are stored
     * @param endBracket  The terminating token for the argument list (Typically ')', '}' or ';')
     * @return returns a list of Statement Objects representing the parsed arguments
     */
    private static List<Statement> parseArguments(LexerReader lexerReader, String endBracket, Object self, HashSet<String> localVariableNames) {
        // Reads values up to endBracket and consumes that token on exit. Commas are skipped.
        List<Statement> arguments = new ArrayList<>();
        boolean negValue = false;
        // Always discards the first token, whether an opening bracket, a keyword or "=". Callers
        // rely on this.
        lexerReader.getValue();
        String tokenValue = null;
        Statement val = null;
        while (true) {
            tokenValue = lexerReader.peek(0);
            if (tokenValue.equals(endBracket)) {
                lexerReader.getValue();
                break;
            } else if (tokenValue.equals("nil")) {
                lexerReader.getValue();
                arguments.add(new StringConstant(null));
            } else if (tokenValue.equals("self") && !functionSeperators.contains(lexerReader.peek(1))) {
                lexerReader.getValue();
                arguments.add(new Self());
            } else if (tokenValue.matches("[a-zA-Z_][a-zA-Z_0-9]*") &&
                    (lexerReader.peek(1).equals(endBracket) || lexerReader.peek(1).equals(",")) &&
                    !logicTokens.contains(tokenValue)) {
                // This branch takes a bare name followed by "," or endBracket as a LocalVariable
                // even if it was never declared. true, false and not are left for Bool.
                arguments.add(new LocalVariable(lexerReader.getValue()));
            } else if (isIntegerConstant(tokenValue)) {
                // Integers are tried before doubles. "3" gives an IntegerConstant, while "3.0" and
                // "3000000000", too large for an int, give DoubleConstants of 3.0 and 3.0E9.
                arguments.add(new IntegerConstant(Integer.parseInt((negValue ? "-" : "") + lexerReader.getValue())));
                negValue = false;
            } else if (isDoubleConstant(tokenValue)) {
                arguments.add(new DoubleConstant(Double.parseDouble((negValue ? "-" : "") + lexerReader.getValue())));
                negValue = false;
            } else if (tokenValue.equals("-")) {
                // A "-" is remembered until the next numeric constant, so "(-3, 2.5)" yields -3
                // and 2.5.
                negValue = true;
                lexerReader.getValue();
            } else if (tokenValue.startsWith("\"") || tokenValue.startsWith("\'")) {
                // Quotes are stripped by position. A doubled backslash becomes one, and other
                // escapes are kept as written.
                tokenValue = lexerReader.getValue().replace("\\\\", "\\");
                arguments.add(new StringConstant(tokenValue.substring(1, tokenValue.length() - 1)));
            } else if (tokenValue.startsWith("{")) {
                // The nested call discards the "{" and reads up to "}".
                arguments.add(new Array(parseArguments(lexerReader, "}", self, localVariableNames)));
            } else if (tokenValue.equals(",")) {
                lexerReader.getValue();
            } else {
                val = handle(lexerReader, null, self, localVariableNames, null);
                if (val != null) {
                    arguments.add(val);
                }
            }
        }
        return arguments;
    }

    /**
     * Used to determine whether or not a token is an integer constant
     *
     * @param value The value of the token to check
     * @return True if the token is a number
     */
    private static boolean isIntegerConstant(String value) {
        // Integer.parseInt accepts a leading sign and rejects values outside the int range.
        boolean result = false;
        try {
            Integer.parseInt(value);
            result = true;
        } catch (NumberFormatException e) {//NOP
        }
        return result;
    }

    /**
     * Used to determine whether or not a token is a double constant
     *
     * @param value The value of the token to check
     * @return True if the token is a double
     */
    private static boolean isDoubleConstant(String value) {
        // Double.parseDouble also accepts forms such as "1e3", "2d" and "NaN".
        boolean result = false;
        try {
            Double.parseDouble(value);
            result = true;
        } catch (NumberFormatException e) {//NOP
        }
        return result;
    }
}
