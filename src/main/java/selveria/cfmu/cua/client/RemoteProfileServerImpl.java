/*
 * Fetches a profile from a remote node. The load balancer supplies the available connections, and
 * they are tried in list order; the first that returns a decodable profile wins. Each attempt
 * builds a binary command (session marker, the user id on unauthenticated connections only,
 * command byte, client name), posts it, then reads a discarded long, a status byte, a length and
 * that many bytes, which the default marshaller turns into a ProfileImpl. Nodes failing as service
 * unavailable, overloaded or web resource unavailable are marked down before the next node is
 * tried.
 */
package selveria.cfmu.cua.client;

import selveria.cfmu.common.iem.marshaller.BinaryMarshaller;
import selveria.cfmu.common.iem.marshaller.BinaryUnmarshaller;
import selveria.cfmu.common.iem.marshaller.ByteTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.FreeTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.IntTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.LongTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.StringTypeMarshaller;
import selveria.cfmu.cua.RemoteCUAException;
import selveria.cfmu.cua.RemoteCUAExceptionImpl;
import selveria.cfmu.cua.profile.ProfileImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public final class RemoteProfileServerImpl implements RemoteProfileServer {
  private final String clientName;
  private final AbstractLoadBalancer loadBalancer;

  public RemoteProfileServerImpl(final String clientName, final AbstractLoadBalancer loadBalancer) {
    this.clientName = clientName;
    this.loadBalancer = loadBalancer;
  }

  public Profile getProfile() throws RemoteCUAException {
    // Passes a null user id, which is marshalled only when the connection does not require
    // authentication.
    return getProfile(null);
  }

  public Profile getProfile(final String userId) throws RemoteCUAException {
    final List<RemoteNodeState> availableNodes;
    try {
      availableNodes = loadBalancer.getAvailableConnections(RemoteCallParameters.createAnyNode(false), false);
    } catch (final CUAConnectionException e) {
      throw new RemoteCUAExceptionImpl(e);
    }

    // Guarantees the loop runs at least once, so lastException is set before the final throw.
    if (availableNodes.isEmpty()) {
      throw new RemoteCUAExceptionImpl((byte) 15, "No node available");
    }

    RemoteCUAException lastException = null;
    for (final RemoteNodeState node : availableNodes) {
      try {
        return getProfile(userId, node.connection);
      } catch (final RemoteCUAException e) {
        lastException = e;
        // Only these three conditions mark a node down; any other failure just moves on to the
        // next node. For example, with two nodes where the first reports overload, the first is
        // marked down and the second's profile is returned.
        if (e.serviceUnavailable() || e.overload() || e.webResourceUnavailable()) {
          loadBalancer.markAsDown(node);
        }
      }
    }
    // Reached only when every node failed; the caller sees the failure of the last node tried.
    throw lastException;
  }

  private Profile getProfile(final String userId, final CUAConnection connection) throws RemoteCUAException {
    Profile profile = null;
    try {
      final byte[] command;
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final DataOutputStream dos = new DataOutputStream(baos);
      //Write Session ID
      final BinaryMarshaller<DataOutputStream> marshaller = new BinaryMarshaller<DataOutputStream>(dos);
      // The leading marker is byte 20 alone for authenticated connections, or byte 30 followed by
      // the user id otherwise.
      if (connection.requiresAuthentication()) {
        ByteTypeMarshaller.instance.marshallPrimitive((byte) 20, marshaller, null);
      } else {
        // Unauthenticated connections send the user id along with the session marker
        ByteTypeMarshaller.instance.marshallPrimitive((byte) 30, marshaller, null);
        StringTypeMarshaller.instance.marshall(userId, marshaller, null);
      }
      //Write Command ID
      ByteTypeMarshaller.instance.marshallPrimitive((byte) 2, marshaller, null);
      //Write Command Parameters
      StringTypeMarshaller.instance.marshall(clientName, marshaller, null);
      //Get ByteArray Output
      dos.flush();
      command = baos.toByteArray();

      final byte[] response = connection.post(command);

      final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
      final BinaryUnmarshaller<DataInputStream> unmarshaller = new BinaryUnmarshaller<DataInputStream>(dis);
      // The leading long is read and ignored, so that the status byte is taken from the right
      // offset.
      LongTypeMarshaller.instance.unmarshallPrimitive(unmarshaller, null);
      // Read Response
      final byte responseStatus = ByteTypeMarshaller.instance.unmarshallPrimitive(unmarshaller, null);
      // Throws for any non-zero status, so the length and body are read only after success.
      handleStatus(responseStatus);
      final int outputSize = IntTypeMarshaller.instance.unmarshallPrimitive(unmarshaller, null);
      // Sized from the length field in the response, so the profile bytes are exactly those
      // following it.
      final byte[] profileBinary = new byte[outputSize];
      unmarshaller.readFully(profileBinary);


      profile = (ProfileImpl) FreeTypeMarshaller.getDefaultMarshaller().unmarshall(profileBinary, null);
    }
    catch (RemoteCUAException e) {
      throw e;
    }
    catch (CUAConnectionException e) {
      throw new RemoteCUAExceptionImpl(e);
    }
    catch (Exception e) {
      throw new RemoteCUAExceptionImpl(e);
    }
    return profile;
  }

  /**
   * Maps the status byte: 0 returns normally, 10 and 15 are thrown with that same code, and any
   * other value, say 3, is reported as 10.
   */
  private static void handleStatus(final byte status) throws RemoteCUAException {
    switch (status) {
      case 0: {
        return;
      }
      case 10:
      case 15: {
        throw new RemoteCUAExceptionImpl(status);
      }
      default: {
        throw new RemoteCUAExceptionImpl((byte) 10);
      }
    }
  }
}
