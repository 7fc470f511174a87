package com.weldaza.fma.model;

/**
 * The rewards service's reply to a balance request: the client's membership when the client is a
 * member; unsuccessful when not.
 */
public class GetBalanceResponse {

    private boolean success;
    private PKVEntity entity;

    public boolean isSuccess() {
        return success;
    }

    public PKVEntity getEntity() {
        return entity;
    }
}
