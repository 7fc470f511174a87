/* Stand-in for the studio's servers (test code): an error reply. */
package com.weldaza.stubserver;

/**
 * Thrown by a service to answer with an error status and a JSON body (null for no body).
 */
final class HttpError extends RuntimeException {

    final int status;
    final Object body;

    HttpError(int status, Object body) {
        super("HTTP " + status);
        this.status = status;
        this.body = body;
    }
}
