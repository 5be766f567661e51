/*
 * Stand-in for the JDK's java.security.acl.Group, removed in Java 14: only the members that
 * picketbox calls through it. It is loaded from the boot class path (-Xbootclasspath/a:).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * A principal that holds other principals, such as the Roles group of a login.
 */
public interface Group extends Principal {
  /**
   * Adds a member; returns false if it was already there.
   */
  boolean addMember(Principal user);

  /**
   * Lists the members.
   */
  Enumeration<? extends Principal> members();
}
