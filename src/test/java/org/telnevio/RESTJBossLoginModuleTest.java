/*
 * Checks the login module end to end through a LoginContext. Its Configuration returns one
 * REQUIRED entry for the module, carrying the logins, passwords and roles options given by each
 * test, and its callback handler answers the name and password prompts. login runs the module and
 * returns the resulting Subject, while failure expects a LoginException and returns it. roles
 * reads the members of the Subject's group named Roles.
 */
package org.telnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.jboss.security.SimplePrincipal;
import org.junit.Test;
import org.ow2.bonita.identity.auth.BadLoginOptionException;
import org.ow2.bonita.identity.auth.MissingOptionException;

/**
 * Drives the module through JAAS's LoginContext, as JBoss does.
 */
public class RESTJBossLoginModuleTest {
  /**
   * The three lists are matched by position: alice goes with secretA and admin, bob with secretB
   * and user.
   */
  private static final String LOGINS = "alice,bob";
  private static final String PASSWORDS = "secretA,secretB";
  private static final String ROLES = "admin,user";

  private static Subject login(String logins, String passwords, String roles, String user,
      String password) throws LoginException {
    // A null argument is stored as a null value, which checksTheOptions expects the module to
    // refuse as a missing option.
    Map<String, String> options = new HashMap<String, String>();
    options.put("logins", logins);
    options.put("passwords", passwords);
    options.put("roles", roles);
    final AppConfigurationEntry entry = new AppConfigurationEntry(
        RESTJBossLoginModule.class.getName(),
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
    // With a null Subject, LoginContext creates a new one. The handler treats every callback that
    // is not a NameCallback as a PasswordCallback, so any other callback type would throw
    // ClassCastException.
    LoginContext context = new LoginContext("test", null, callbacks -> {
      for (Callback callback : callbacks) {
        if (callback instanceof NameCallback) {
          ((NameCallback) callback).setName(user);
        } else {
          ((PasswordCallback) callback).setPassword(password.toCharArray());
        }
      }
    }, new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // The same entry is returned for every name, so the "test" name needs no matching entry.
        return new AppConfigurationEntry[] { entry };
      }
    });
    context.login();
    return context.getSubject();
  }

  /** The members of the Subject's Roles group. */
  private static List<? extends Principal> roles(Subject subject) {
    for (Group group : subject.getPrincipals(Group.class)) {
      if (group.getName().equals("Roles")) {
        return Collections.list(group.members());
      }
    }
    // Returns null when there is no Roles group, so the assertEquals calls then fail instead of
    // throwing.
    return null;
  }

  private static LoginException failure(String logins, String passwords, String roles,
      String user, String password) {
    try {
      login(logins, passwords, roles, user, password);
    } catch (LoginException e) {
      return e;
    }
    // fail throws, so the return below is never reached and is there only because the method must
    // return a value.
    fail("login accepted");
    return null;
  }

  @Test
  public void logsInListedUserWithPasswordAtItsPosition() throws Exception {
    Subject subject = login(LOGINS, PASSWORDS, ROLES, "bob", "secretB");
    assertTrue(subject.getPrincipals().contains(new SimplePrincipal("bob")));
  }

  @Test
  public void givesTheRoleAtTheUsersPosition() throws Exception {
    Subject subject = login(LOGINS, PASSWORDS, ROLES, "bob", "secretB");
    // bob is at index 1, so he gets only the second role, user.
    assertEquals(Collections.singletonList(new SimplePrincipal("user")), roles(subject));
  }

  @Test
  public void refusesUnknownUserAndWrongPassword() {
    LoginException unknown = failure(LOGINS, PASSWORDS, ROLES, "carol", "secretA");
    assertEquals("No matching username found", unknown.getMessage());
    // alice exists, but secretB is bob's password, so the login is refused as a failed login.
    assertTrue(failure(LOGINS, PASSWORDS, ROLES, "alice", "secretB")
        instanceof FailedLoginException);
  }

  @Test
  public void checksTheOptions() {
    LoginException missing = failure("a", "p", null, "a", "p");
    assertTrue(missing instanceof MissingOptionException);
    assertTrue(missing.getMessage().contains("Option: roles"));
    assertTrue(failure(null, "p", "r", "a", "p") instanceof MissingOptionException);
    assertTrue(failure("a", null, "r", "a", "p") instanceof MissingOptionException);
    // These two cases give lists of unequal length: two logins with one password, then two logins
    // with one role.
    assertTrue(failure("a,b", "p", "r,s", "a", "p") instanceof BadLoginOptionException);
    assertTrue(failure("a,b", "p,q", "r", "a", "p") instanceof BadLoginOptionException);
    // After trimming, both logins are "a", and the duplicate is refused.
    assertTrue(failure("a, a", "p,q", "r,s", "a", "p") instanceof BadLoginOptionException);
  }

  @Test
  public void trimsBlanksAndSkipsEmptyFields() throws Exception {
    // Blanks are trimmed and the empty field between the commas is skipped, so bob still lines up
    // with secretB and user.
    Subject subject = login(" alice ,, bob", "secretA,  secretB ", "admin, user", "bob", "secretB");
    assertEquals(Collections.singletonList(new SimplePrincipal("user")), roles(subject));
  }
}
