package standin.login;

import com.sun.security.auth.UserPrincipal;

import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Stand-in for the z/OS security login module behind the JAAS entry "jdbc-server" (which checks a
 * user ID and password against the system's security manager): it checks the name (ignoring case,
 * as user IDs are upper case) and the password against the options {@code user} and
 * {@code password} of its entry in the JAAS configuration (see {@code stubs/jdbc-server-jaas.conf}),
 * and puts the user into the subject.
 */
public class ConfiguredPasswordLoginModule implements LoginModule {

    private Subject subject;
    private CallbackHandler handler;
    private Map<String, ?> options;
    private UserPrincipal user;
    private boolean committed;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.handler = callbackHandler;
        this.options = options;
    }

    @Override
    public boolean login() throws LoginException {
        Object expectedUser = options.get("user");
        Object expectedPassword = options.get("password");
        if (expectedUser == null || expectedPassword == null) {
            throw new LoginException("The login module needs the options user and password");
        }
        NameCallback name = new NameCallback("user: ");
        PasswordCallback password = new PasswordCallback("password: ", false);
        try {
            handler.handle(new Callback[]{name, password});
        } catch (Exception ex) {
            throw (LoginException) new LoginException("Cannot get name and password: " + ex.getMessage()).initCause(ex);
        }
        char[] given = password.getPassword();
        boolean ok = name.getName() != null && given != null
                && name.getName().equalsIgnoreCase(expectedUser.toString())
                && Arrays.equals(given, expectedPassword.toString().toCharArray());
        password.clearPassword();
        if (!ok) {
            throw new FailedLoginException("User/Password invalid");
        }
        user = new UserPrincipal(name.getName().toUpperCase());
        return true;
    }

    @Override
    public boolean commit() {
        if (user == null) {
            return false;
        }
        subject.getPrincipals().add(user);
        committed = true;
        return true;
    }

    @Override
    public boolean abort() {
        if (committed) {
            subject.getPrincipals().remove(user);
        }
        user = null;
        committed = false;
        return true;
    }

    @Override
    public boolean logout() {
        return abort();
    }
}
