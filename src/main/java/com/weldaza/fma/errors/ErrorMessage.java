package com.weldaza.fma.errors;

/**
 * An error whose message can be shown to the user. The cause chains earlier errors.
 */
public class ErrorMessage extends Exception {

    public ErrorMessage() {
        super();
    }

    public ErrorMessage(String message) {
        super(message);
    }

    public ErrorMessage(String message, Exception cause) {
        super(message, cause);
    }
}
