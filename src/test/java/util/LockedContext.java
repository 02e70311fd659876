package util;

/**
 * A context that needs an account, for the tests of AuthFilter: Configure creates it by its name.
 */
public class LockedContext extends TrivialContext {
  /**
   * The only change from TrivialContext; without a uid its requests answer 401.
   */
  @Override
  public boolean isAuthenticationNecessary() {
    return true;
  }
}
