/*
 * Carries an error code from the server or a failed check. It is kept apart from ServerException
 * so callers can tell a server refusal from a network failure.
 */
package server;

import vallerex.core.ValleRexException;

/**
 * The licence server answered with an error code, or its answer failed a check (public key
 * version and signature).
 */
public class ServerResultException extends ValleRexException {
    public ServerResultException(int code, String message) {
        super(code, message);
    }

    public ServerResultException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
