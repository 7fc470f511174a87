package com.galrelor.android.api.sales.model;

/**
 * The sales service's plain reply to a command (abandon, checkout): a status and a message.
 */
public class HttpResponseMessage {

    private int statusCode;
    private String message;
}
