/*
 * Turns a DRM error code into the text shown for it by looking the code up in the message bundle,
 * with a generic message carrying the code as the fallback.
 */
package app.error;

import java.util.MissingResourceException;

import vallerex.support.MessageBundle;

/**
 * The message the DRM library reports with an error code, from cgmessages ("CG_ERROR_" + code). A
 * code with no message of its own gets the unknown-error text with the code.
 */
public abstract class ErrorMessages {
    public static String errorMessage(int code) {
        try {
            // For code 12 the key is CG_ERROR_12; a key absent from the bundle throws
            // MissingResourceException, which chooses the fallback below.
            return MessageBundle.getMessage("CG_ERROR_" + code);
        } catch (MissingResourceException e) {
            // Code 12 with no key of its own gives the unknown-error text followed by " [12]".
            return MessageBundle.getMessage("LI_AUTH_ERROR_UNKNOWN") + " [" + code + "]";
        }
    }
}
