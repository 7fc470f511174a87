package com.weldaza.fma.model;

/**
 * An error of the rewards service: its code and the service's message for the user.
 */
public class PKVErrorCode {

    /**
     * The error codes of the rewards service. A code the app does not know reads as null.
     */
    public enum PKVErrorCodes {
        PKVNotEnoughPointsError,
        PKVInvalidEmailError,
        PKVAlreadyMemberError,
        PKVNotMemberError,
        PKVNotFoundError
    }

    private PKVErrorCodes codeType;
    private String message;

    public PKVErrorCodes getCodeType() {
        return codeType;
    }

    public String getMessage() {
        return message;
    }
}
