/*
 * Checked exception carrying an integer error code next to its message and optional cause; the
 * no-argument constructor leaves the code at 0, and ErrorRethrower rethrows only code 1500.
 */
package vallerex.core;

public class ValleRexException extends Exception{



    private int errorCode;


    public ValleRexException()
    {

    }

    public ValleRexException(int code, String message)
    {
        super(message);
        setErrorCode(code);
    }

    public ValleRexException(int code, String message, Throwable cause)
    {
        super(message, cause);
        setErrorCode(code);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
