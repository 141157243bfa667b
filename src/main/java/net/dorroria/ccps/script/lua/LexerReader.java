/*
 * Wraps the Lua lexer with a lookahead buffer: peek fills peekedTokens as needed and reads ahead
 * without consuming anything, while getValue consumes buffered tokens first and only then pulls
 * from the lexer.
 */
package net.dorroria.ccps.script.lua;

import java.util.LinkedList;

import org.antlr.runtime.Token;

final class LexerReader {
    private Token currentToken;
    private LuaLexer myLexer;
    private Token previousToken;
    LinkedList<Token> peekedTokens;

    public LexerReader(LuaLexer lexer) {
        this.peekedTokens = null;
        this.previousToken = null;
        this.currentToken = null;
        this.myLexer = lexer;
    }

    final void getPeeked(int index) {
        if (this.peekedTokens == null) {
            this.peekedTokens = new LinkedList<Token>();
        }

        // Tops the buffer up to index + 1 tokens; peek(1) on an empty buffer pulls two tokens, and
        // a following peek(0) pulls none.
        final int numToPeekAt = index + 1 - peekedTokens.size();

        if (numToPeekAt >= 0) {
            for (int i = 0; i < numToPeekAt; i++) {
                this.peekedTokens.add(this.myLexer.nextToken());
            }
        }
    }

    public final String peek(int lookAheadMax0Index) {
        getPeeked(lookAheadMax0Index);
        return this.peekedTokens.get(lookAheadMax0Index).getText();
    }

    public final String getValue() {
        previousToken = currentToken;
        if (this.peekedTokens != null && this.peekedTokens.size() > 0) {
            currentToken = this.peekedTokens.removeFirst();
            
            // An emptied buffer is dropped and is recreated lazily by getPeeked.
            if(this.peekedTokens.size() <= 0) {
                this.peekedTokens = null;
            }
        } else {
            currentToken = this.myLexer.nextToken();
        }

        return currentToken.getText();
    }
}
