package de.welmevan.jdbcserver;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * JAAS callback handler that answers the login module's name and password callbacks with the
 * credentials a client sent in its authenticate command.
 */
public class AuthenticationHandler implements CallbackHandler
{
  private final String user;
  private final String password;

  public AuthenticationHandler(String user, String password)
  {
    this.user = user;
    this.password = password;
  }

  @Override
  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
  {
    for (Callback callback : callbacks)
    {
      if (callback instanceof NameCallback)
      {
        ((NameCallback) callback).setName(user);
      }
      else if (callback instanceof PasswordCallback)
      {
        // A missing password is passed on as null, which the login module refuses.
        ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
      }
      else
      {
        throw new UnsupportedCallbackException(callback);
      }
    }
  }
}
