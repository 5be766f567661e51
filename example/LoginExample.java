import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Does the host's part, as JBoss does: logs USER in with PASSWORD through JAAS's LoginContext on
 * the RESTJBossLogin entry of the file named by -Djava.security.auth.login.config.
 */
public class LoginExample {
  public static void main(String[] args) {
    try {
      LoginContext context = new LoginContext("RESTJBossLogin", callbacks -> {
        for (Callback callback : callbacks) {
          if (callback instanceof NameCallback) {
            ((NameCallback) callback).setName(args[0]);
          } else if (callback instanceof PasswordCallback) {
            ((PasswordCallback) callback).setPassword(args[1].toCharArray());
          }
        }
      });
      context.login();
      for (Principal principal : context.getSubject().getPrincipals()) {
        System.out.println(principal);
      }
    } catch (LoginException e) {
      System.out.println("Refused: " + e.getMessage());
      System.exit(1);
    }
  }
}
