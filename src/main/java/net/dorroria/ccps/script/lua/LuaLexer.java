package net.dorroria.ccps.script.lua;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;

/**
 * Token source for LuaParser. Tokens are names (keywords included), integers, decimals such as
 * "3.0", quoted strings with their quotes and escapes kept as written, and the single characters
 * . : ( ) , ; { } = -. Blanks and "--" comments up to the end of the line are skipped. At the end
 * of the input every call returns the EOF token (type -1, text "<EOF>"). Any other character is
 * reported and thrown away.
 */
public class LuaLexer extends Lexer {
    public static final int EOF = -1;
    public static final int NAME = 4;
    public static final int INT = 5;
    public static final int DECIMAL = 6;
    public static final int STRING = 7;
    public static final int SYMBOL = 8;
    public static final int WS = 9;
    public static final int COMMENT = 10;

    public LuaLexer(CharStream input) {
        super(input);
    }

    @Override
    public void mTokens() throws RecognitionException {
        int c = input.LA(1);
        if (c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            mNAME();
        } else if (c >= '0' && c <= '9') {
            mNUMBER();
        } else if (c == '"' || c == '\'') {
            mSTRING(c);
        } else if (c == '-' && input.LA(2) == '-') {
            mCOMMENT();
        } else if (".:(),;{}=-".indexOf(c) >= 0) {
            matchAny();
            state.type = SYMBOL;
        } else if (Character.isWhitespace(c)) {
            while (Character.isWhitespace(input.LA(1))) {
                matchAny();
            }
            state.type = WS;
            skip();
        } else {
            throw new NoViableAltException("", 0, 0, input);
        }
    } // mTokens

    private void mNAME() {
        int c;
        do {
            matchAny();
            c = input.LA(1);
        } while (c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'));
        state.type = NAME;
    } // mNAME

    private void mNUMBER() {
        state.type = INT;
        matchDigits();
        if (input.LA(1) == '.' && input.LA(2) >= '0' && input.LA(2) <= '9') {
            matchAny();
            matchDigits();
            state.type = DECIMAL;
        }
    } // mNUMBER

    private void matchDigits() {
        while (input.LA(1) >= '0' && input.LA(1) <= '9') {
            matchAny();
        }
    } // matchDigits

    private void mSTRING(int quote) throws RecognitionException {
        matchAny();
        while (input.LA(1) != quote && input.LA(1) != CharStream.EOF) {
            if (input.LA(1) == '\\') {
                matchAny();
            }
            matchAny();
        }
        match(quote);
        state.type = STRING;
    } // mSTRING

    private void mCOMMENT() {
        while (input.LA(1) != '\n' && input.LA(1) != CharStream.EOF) {
            matchAny();
        }
        state.type = COMMENT;
        skip();
    } // mCOMMENT
}
