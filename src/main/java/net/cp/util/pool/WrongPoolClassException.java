package net.cp.util.pool;

/** <P><B>Description:</B><BR/>
 * 当检入的对象类型不是池成员的类时抛出的异常。
 *
 */

public class WrongPoolClassException
  extends PoolException {

  /**
   * Thrown by checkinPoolMember when the object is not an instance of the pooled class.
   */
  public WrongPoolClassException(String message) {
    super(message);
  }

  public WrongPoolClassException(String message, Throwable cause) {
    super(message, cause);
  }

  public WrongPoolClassException(Throwable cause) {
    super(cause);
  }

}
