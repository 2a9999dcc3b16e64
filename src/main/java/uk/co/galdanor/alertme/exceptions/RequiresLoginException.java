package uk.co.galdanor.alertme.exceptions;

/**
 * The Class RequiresLoginException.
 */
public class RequiresLoginException extends Exception {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 6592829609105951949L;

  /**
   * Instantiates a new requires login exception.
   */
  public RequiresLoginException() {
    // No detail message; getMessage() returns null.
    super();
  }

  /**
   * Instantiates a new requires login exception.
   *
   * @param detailMessage
   *          the detail message
   */
  public RequiresLoginException(String detailMessage) {
    // The message alone is kept; no cause is attached.
    super(detailMessage);
  }

}
