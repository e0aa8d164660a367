/*
 * Checked base exception for pattern parsing failures; its four constructors pass the message and
 * cause straight through.
 */
package com.quadetix.life.parser;

public class PatternParserException extends Exception {
    public PatternParserException() {
    }

    public PatternParserException(String detailMessage) {
        super(detailMessage);
    }

    public PatternParserException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PatternParserException(Throwable throwable) {
        super(throwable);
    }
}
