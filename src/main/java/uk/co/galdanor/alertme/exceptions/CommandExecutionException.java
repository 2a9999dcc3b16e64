package uk.co.galdanor.alertme.exceptions;

/**
 * The Class CommandExecutionException.
 */
public class CommandExecutionException extends Exception {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = -8897731770085654627L;

  /**
   * Instantiates a new command execution exception.
   */
  public CommandExecutionException() {
    // No detail message and no cause; getMessage() returns null.
    super();
  }

  /**
   * Instantiates a new command execution exception.
   *
   * @param detailMessage
   *          the detail message
   * @param throwable
   *          the throwable
   */
  public CommandExecutionException(String detailMessage, Throwable throwable) {
    // The throwable is kept as the cause, so its stack trace is printed after this exception's
    // own.
    super(detailMessage, throwable);
  }

  /**
   * Instantiates a new command execution exception.
   *
   * @param detailMessage
   *          the detail message
   */
  public CommandExecutionException(String detailMessage) {
    super(detailMessage);
  }

  /**
   * Instantiates a new command execution exception.
   *
   * @param throwable
   *          the throwable
   */
  public CommandExecutionException(Throwable throwable) {
    // The detail message becomes the throwable's toString(), or null when the throwable is null.
    super(throwable);
  }

}
