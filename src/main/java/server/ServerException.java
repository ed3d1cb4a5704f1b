/*
 * Signals that the server could not be reached or its reply read. LicenseServerClient uses code
 * 603 for network errors, and code 508 marks unreadable replies.
 */
package server;

import vallerex.core.ValleRexException;

/**
 * The licence server could not be reached, or its reply could not be read.
 */
public class ServerException extends ValleRexException {
    public ServerException(int code, String message) {
        super(code, message);
    }

    public ServerException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
