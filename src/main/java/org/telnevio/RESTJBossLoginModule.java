/*
 * Authenticates users against plain lists of logins, passwords and roles given as comma-separated
 * options of the login module. The lists are parsed on the first login call and kept on the
 * instance. The inherited username/password flow then asks getUsersPassword for the expected
 * password and getRoleSets for the roles to grant. All three lookups go through the same index in
 * the login list.
 */
package org.telnevio;

import java.security.acl.Group;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.jboss.security.auth.spi.UsernamePasswordLoginModule;
import org.ow2.bonita.identity.auth.BadLoginOptionException;
import org.ow2.bonita.identity.auth.MissingOptionException;
import org.ow2.bonita.util.ExceptionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTJBossLoginModule extends UsernamePasswordLoginModule {
  private static final Logger LOGGER = LoggerFactory.getLogger(RESTJBossLoginModule.class);

  private static final String LOGINS_OPTION_NAME = "logins";

  private static final String PASSWORDS_OPTION_NAME = "passwords";
  
  private static final String ROLES_OPTION_NAME = "roles";

  /**
   * Parallel lists: position i of logins, passwords and roles describes one user; all three stay
   * null until the first login parses the options.
   */
  private List<String> logins;
  
  private List<String> passwords;
  
  private List<String> roles;
  

  @Override
  public boolean login() throws LoginException {
    // Parsing must come before super.login(), because the inherited flow reads these lists through
    // getUsersPassword and getRoleSets.
    processUsersPasswordsAndRoles();
    return super.login();
  }

  protected String getUsersPassword() throws LoginException {
    LOGGER.trace("Mot de passe pour " + getUsername());
    System.err.println("Mot de passe pour " + getUsername());
    // The match is exact and case-sensitive. With logins "a,b" and passwords "x,y", user "b" gets
    // index 1 and expected password "y". An unknown name fails here instead of yielding a
    // password.
    int index = logins.indexOf(getUsername());
    if (index < 0) {
      throw new FailedLoginException("No matching username found");
    }
    return passwords.get(index);
  }
  
  protected Group[] getRoleSets() throws LoginException {
    String targetUser = getUsername();
    SimpleGroup rolesGroup = new SimpleGroup("Roles");

      // An unknown user is not an error here: the Roles group is returned with no members and
      // userRole stays null.
      int index = logins.indexOf(targetUser);
      String userRole = null;
      if (index >= 0) {
        userRole = roles.get(index);
      
        SimplePrincipal simplePrincipal = new SimplePrincipal(userRole);
        rolesGroup.addMember(simplePrincipal);
      }

    ArrayList<Group> groups = new ArrayList<Group>();
    groups.add(rolesGroup);

    System.err.println("Role for "+ targetUser + " is " + userRole);
    
    // The array always holds exactly one group, the Roles group.
    Group[] roleSets = new Group[groups.size()];
    groups.toArray(roleSets);
    return roleSets;
  }

  // Parses the comma-separated logins, passwords and roles options once; entries are matched by position.
  private void processUsersPasswordsAndRoles() throws BadLoginOptionException,
      MissingOptionException {
    // The null check makes the parse run once per instance, so later logins reuse the lists
    // already built.
    if (this.logins == null) {
      String loginList = (String) this.options.get(LOGINS_OPTION_NAME);
      String passwordList = (String) this.options.get(PASSWORDS_OPTION_NAME);
      String rolesList = (String) this.options.get(ROLES_OPTION_NAME);

      String message;
      if (loginList == null) {
        message = ExceptionManager.getInstance().getFullMessage("bi_PLM_1",
            LOGINS_OPTION_NAME);
        throw new MissingOptionException("bi_PLM_1", message);
      }
      if (passwordList == null) {
        message = ExceptionManager.getInstance().getFullMessage("bi_PLM_2",
            PASSWORDS_OPTION_NAME);
        throw new MissingOptionException("bi_PLM_2", message);
      }

      if (rolesList == null) {
        message = ExceptionManager.getInstance().getFullMessage("bi_PLM_7",
            ROLES_OPTION_NAME);
        throw new MissingOptionException("bi_PLM_7", message);
      }

      StringTokenizer loginTokenizer = new StringTokenizer(loginList, ",");
      StringTokenizer passwordTokenizer = new StringTokenizer(passwordList, ",");
      StringTokenizer roleTokenizer = new StringTokenizer(rolesList, ",");

      // Counts must match so that every login has a password and a role at the same position. For
      // example, logins "a,b" with passwords "x" fail here. StringTokenizer skips empty tokens, so
      // "a,,b" counts as two.
      if (loginTokenizer.countTokens() != passwordTokenizer.countTokens()) {
        message = ExceptionManager.getInstance().getFullMessage("bi_PLM_8");
        throw new BadLoginOptionException(message);
      }
      if (loginTokenizer.countTokens() != roleTokenizer.countTokens()) {
        message = ExceptionManager.getInstance().getFullMessage("bi_PLM_8");
        throw new BadLoginOptionException(message);
      }

      this.logins = new ArrayList<String>();
      this.passwords = new ArrayList<String>();
      this.roles = new ArrayList<String>();

      while (loginTokenizer.hasMoreTokens()) {
        // Names are trimmed before the duplicate check, so "a, a" is rejected as a duplicate of
        // "a".
        String name = loginTokenizer.nextToken().trim();
        if (this.logins.contains(name)) {
          message = ExceptionManager.getInstance().getFullMessage("bi_PLM_4",
              name);
          throw new BadLoginOptionException(message);
        }

        String password = passwordTokenizer.nextToken().trim();
        
        String role = roleTokenizer.nextToken().trim();

        // All three lists are appended together so that their shared index stays aligned.
        this.logins.add(name);
        this.passwords.add(password);
        this.roles.add(role);
      }
    }
  }
}
