/*
 * Stand-in for the plug-in host: the exception that its upgrade calls throw.
 */
package oracle.ias.update.exception;

/**
 * Thrown when an upgrade step cannot be carried out.
 */
public class UpgradeException extends Exception
{
  public UpgradeException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
