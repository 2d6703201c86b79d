package selveria.cfmu.cua.client;

import selveria.cfmu.common.iem.RoutingContext;
import selveria.cfmu.cua.NMVersion;

/**
 * {@link RemoteClientContext} for callers that do not require authentication. In addition to the
 * information held by {@link RemoteClientContextImpl}, it carries the id of the end user.
 */
public final class UnauthenticatedRemoteClientContextImpl  extends RemoteClientContextImpl {

  /**
   * The user id may be null; equals treats two null ids as equal.
   */
  private String userId = null;

  /**
   * Creates a UnauthenticatedRemoteClientContext.
   *
   *
   *
   * @param userId       a String identifying the end user of the application that has called the remote server
   * @param clientName   a String identifying the application that has called the remote  server
   * @param domain       the operational domain within which the application is running.
   * @param role         the role of the user within the application.
   * @param sessionId    the sessionId used by the underlying service access.
   * @param machineName  the name of the machine running the GUI server.
   * @param inDmz        indicates whether the caller is in the DMZ zone
   * @param params       object holding nodes hints and timeout overrides
   * @param routingContext a RoutingContext holding routing informations
   */

  public UnauthenticatedRemoteClientContextImpl(final String userId, final String clientName, final String domain, final String role,
                           final String sessionId, final String machineName,
                           final String usageContext, final boolean inDmz,
                           final String clientCallId, final RemoteCallParameters params,
                           final ServiceSlice[] stack, final RoutingContext routingContext) {
    // This constructor always uses NMVersion.CURRENT_VERSION; use the next one to pin another
    // version.
    super(NMVersion.CURRENT_VERSION, clientName, domain, role, sessionId, machineName, usageContext, inDmz, clientCallId, params, stack, routingContext);
    this.userId = userId;
  }




  /**
   * Creates a UnauthenticatedRemoteClientContext.
   *
   * @param userId       a String identifying the end user of the application that has called the remote server
   * @param clientName   a String identifying the application that has called the remote  server
   * @param domain       the operational domain within which the application is running.
   * @param role         the role of the user within the application.
   * @param sessionId    the sessionId used by the underlying service access.
   * @param machineName  the name of the machine running the GUI server.
   * @param inDmz        indicates whether the caller is in the DMZ zone
   * @param params       object holding nodes hints and timeout overrides
   * @param routingContext a RoutingContext holding routing informations

   */
  public UnauthenticatedRemoteClientContextImpl( NMVersion version,
    final String userId, final String clientName, final String domain, final String role,
    final String sessionId, final String machineName, final String usageContext,
    final boolean inDmz, final String clientCallId, final RemoteCallParameters params,
    final ServiceSlice[] stack, final RoutingContext routingContext) {
    super(version, clientName, domain, role, sessionId, machineName, usageContext, inDmz, clientCallId, params, stack, routingContext);
    this.userId = userId;
  }

  /**
   * Creates a UnauthenticatedRemoteClientContext with an explicit simulation flag.
   *
   * @param version            the Network Manager version
   * @param userId             a String identifying the end user of the application that has called the remote server
   * @param clientName         a String identifying the application that has called the remote  server
   * @param domain             the operational domain within which the application is running.
   * @param role               the role of the user within the application.
   * @param sessionId          the sessionId used by the underlying service access.
   * @param machineName        the name of the machine running the GUI server.
   * @param inDmz              indicates whether the caller is in the DMZ zone
   * @param params             object holding nodes hints and timeout overrides
   * @param routingContext     a RoutingContext holding routing informations
   * @param isPlayServiceCall  true for a simulation call
   *
   */
  public UnauthenticatedRemoteClientContextImpl(NMVersion version,
    final String userId, final String clientName, final String domain, final String role,
    final String sessionId, final String machineName, final String usageContext,
    final boolean inDmz, final String clientCallId, final RemoteCallParameters params,
    final ServiceSlice[] stack, final RoutingContext routingContext, boolean isPlayServiceCall) {
    // Same as the previous constructor, but also passes the simulation flag to the superclass.
    super(version, clientName, domain, role, sessionId, machineName, usageContext, inDmz, clientCallId, params, stack, routingContext, isPlayServiceCall);
    this.userId = userId;
  }

  /**
   * Always false for this context, whatever values were passed to the constructor.
   */
  public boolean requiresAuthentication() {
    return false;
  }

  public String getUserId() {
    return userId;
  }


  /**
   * Two contexts are equal when the superclass fields match and the user ids are both null or
   * equal.
   */
  public boolean equals(Object o) {
    boolean equals = this == o;

    if (!equals && o instanceof UnauthenticatedRemoteClientContextImpl) {
      UnauthenticatedRemoteClientContextImpl that = (UnauthenticatedRemoteClientContextImpl) o;

      // The reference test covers two null ids, and the null check keeps equals from being called
      // on null.
      equals = super.equals(that) &&
               ((userId == that.userId) || (userId != null && userId.equals(that.userId)));
    }

    return equals;
  }
}
