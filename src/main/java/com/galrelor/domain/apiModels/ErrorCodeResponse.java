package com.galrelor.domain.apiModels;

/**
 * An error body of the account services: the service's own error code (e.g. 329 site required,
 * 354 credentials, 618 legacy account conversion).
 */
public class ErrorCodeResponse {

    public int ErrorCode;
}
