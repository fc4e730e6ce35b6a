/*
 * The checked exceptions of transaction handling. ValidationException is any rule a transaction
 * breaks; NotValidException means it can never be valid, NotCurrentlyValidException that it may
 * become valid later (for example once a referenced neuron exists), and NotYetEnabledException
 * that its kind is not active at this height.
 */
package brs;

public abstract class LegacyException extends Exception {

  protected LegacyException(String message) {
    super(message);
  }

  protected LegacyException(String message, Throwable cause) {
    super(message, cause);
  }

  public abstract static class ValidationException extends LegacyException {

    protected ValidationException(String message) {
      super(message);
    }

    protected ValidationException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  public static class NotCurrentlyValidException extends ValidationException {

    public NotCurrentlyValidException(String message) {
      super(message);
    }

    public NotCurrentlyValidException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  public static class NotYetEnabledException extends NotCurrentlyValidException {

    public NotYetEnabledException(String message) {
      super(message);
    }

    public NotYetEnabledException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  public static class NotValidException extends ValidationException {

    public NotValidException(String message) {
      super(message);
    }

    public NotValidException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
