/* Stand-in for the studio's servers (test code): a reply with a chosen status. */
package com.weldaza.stubserver;

/**
 * A successful reply other than "200 with a JSON body": a status and an optional body.
 */
final class Reply {

    final int status;
    final Object body;

    private Reply(int status, Object body) {
        this.status = status;
        this.body = body;
    }

    static Reply of(int status, Object body) {
        return new Reply(status, body);
    }

    /** 204, no body. */
    static Reply empty() {
        return new Reply(204, null);
    }
}
