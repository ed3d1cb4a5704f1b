/*
 * Lets callers swallow a ValleRexException unless its error code is 1500, which is thrown again;
 * any other code returns normally.
 */
package vallerex.support;

import vallerex.core.ValleRexException;

public abstract class ErrorRethrower {
  public static void rethrowIfFatal(ValleRexException e)
    throws ValleRexException
  {
    if (e.getErrorCode() == 1500)
      throw e;
  }
}
