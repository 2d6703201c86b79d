/*
 * Talks HTTP to a gateway through a shared HttpClient, posting byte payloads to the gateway URL
 * and fetching web resources by GET relative to the gateway's protocol, host and port. Each call
 * creates a fresh Sender subclass: Getter builds a GET, and ByteArrayPoster builds a POST carrying
 * the given bytes. Sender.send executes that request, buffers the body of a 200 reply and reads
 * nothing from any other reply. Other statuses and all failures become a CUAConnectionException of
 * type SERVICE_UNAVAILABLE whose message lists both URLs and the relevant headers. The caller then
 * reads the body from the same Sender, so send must run before getResponseBody.
 */
package selveria.cfmu.cua.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * Connection to a CUA gateway that does not require authentication.
 */
final public class UnauthenticatedCUAConnection implements CUAConnection {

  private final URL serverUrl;
  private final URL gatewayUrl;
  private final HttpClient client;

  private abstract class Sender {
    private static final String REQUIRES_AUTHENTICATION = "REQUIRES AUTHENTICATION: NO";
    private static final String SERVER_URL = "SERVER URL: ";
    private static final String GATEWAY_URL = "GATEWAY URL: ";
    private static final String HTTP_STATUS = "HTTP status: ";
    /**
     * Stays null unless send receives a 200 reply with an entity, so a 200 without a body makes
     * post and getWebResource return null.
     */
    private byte[] response;

    public final byte[] getResponseBody() {
      return response;
    }

    /**
     * Builds the optional caller text, the authentication marker line, a blank line, the server
     * URL and the gateway URL, one per line.
     */
    private String getExceptionMessage(final String message) {
      final StringBuilder buf = new StringBuilder();
      if (message != null) {
        buf.append(message).append("\n");
      }
      buf.append(REQUIRES_AUTHENTICATION).append("\n")
        .append("\n").append(SERVER_URL).append(UnauthenticatedCUAConnection.this.serverUrl).append("\n")
        .append(GATEWAY_URL).append(UnauthenticatedCUAConnection.this.gatewayUrl);
      return buf.toString();
    }

    private void updateExceptionMessage(final HttpMessage httpMessage, final StringBuilder buf) {
      final Header[] headers = httpMessage.getAllHeaders();
      if (headers != null) {
        for (int i = 0; i < headers.length; i++) {
          buf.append("\n").append(headers[i]);
        }
      }
    }

    private String getExceptionMessage(final String message, final HttpMessage httpMessage) {
      final StringBuilder buf = new StringBuilder(getExceptionMessage(message));
      updateExceptionMessage(httpMessage, buf);
      return buf.toString();
    }

    /**
     * Adds the status code and full status line before the headers; for a 503 reply the line
     * starts with "HTTP status: 503: ".
     */
    private String getExceptionMessage(final String message, final HttpResponse httpResponse) {
      final StringBuilder buf = new StringBuilder(getExceptionMessage(message))
        .append("\n").append(HTTP_STATUS).append(httpResponse.getStatusLine().getStatusCode()).append(":").append(" ")
        .append(httpResponse.getStatusLine());
      updateExceptionMessage(httpResponse, buf);
      return buf.toString();
    }


    private void throwConnectionException(final CUAConnectionException.Type type, final Exception e) throws CUAConnectionException {
      throw new CUAConnectionException(type, getExceptionMessage(null), e);
    }

    /**
     * Used when execution itself fails, so the message carries the request headers rather than
     * response headers.
     */
    private void throwConnectionException(final CUAConnectionException.Type type, final Exception e, HttpRequest request) throws CUAConnectionException {
      throw new CUAConnectionException(type, getExceptionMessage(null, request), e);
    }


    private void throwConnectionException(final CUAConnectionException.Type type, final HttpResponse response) throws CUAConnectionException {
      throw new CUAConnectionException(type, getExceptionMessage(null, response));
    }


    public final void send(final URL url) throws CUAConnectionException {
      try {
        final HttpUriRequest request = createRequest(url);
        try {
          final HttpResponse httpResponse = client.execute(request);
          final int statusCode = httpResponse.getStatusLine().getStatusCode();
          // Only 200 is accepted. Any other status is reported as SERVICE_UNAVAILABLE, with the
          // status line and response headers added to the message, once its body is discarded so
          // that the pooled connection is released.
          if (statusCode == HttpURLConnection.HTTP_OK) {
            final HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
              final InputStream inputStream = entity.getContent();
              try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final byte buffer[] = new byte[1024];
                // Copies the body in 1024-byte chunks until read returns -1, yielding the thread
                // between chunks.
                for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
                  baos.write(buffer, 0, read);
                  Thread.yield();
                }
                inputStream.close();
                baos.close();
                response = baos.toByteArray();
              } catch (IOException e) {
                // Closes the stream before rethrowing; the IOException is then wrapped by the
                // generic catch below with the request headers.
                inputStream.close();
                throw e;
              }
            }
          } else {
            EntityUtils.consume(httpResponse.getEntity());
            throwConnectionException(CUAConnectionException.Type.SERVICE_UNAVAILABLE, httpResponse);
          }
        } catch (CUAConnectionException e) {
          throw e;
        } catch (Exception e) {
          throwConnectionException(CUAConnectionException.Type.SERVICE_UNAVAILABLE, e, request);
        }
      } catch (URISyntaxException e) {
        throwConnectionException(CUAConnectionException.Type.SERVICE_UNAVAILABLE, e);
      }
    }

    /**
     * Called once per send, before execution.
     */
    protected abstract HttpUriRequest createRequest(final URL url) throws URISyntaxException;
  }

  private class Getter extends Sender {
    protected final HttpUriRequest createRequest(final URL url) throws URISyntaxException {
      return new HttpGet(url.toURI());
    }
  }

  private abstract class Poster extends Sender {
    protected final HttpUriRequest createRequest(final URL url) throws URISyntaxException {
      final HttpPost post = new HttpPost(url.toURI());
      // The body is attached before the request is returned, so execute always sends it.
      fillBody(post);
      return post;
    }

    protected abstract void fillBody(final HttpPost post);
  }

  private class ByteArrayPoster extends Poster {
    private byte[] body;

    public ByteArrayPoster(final byte[] body) {
      this.body = body;
    }

    protected final void fillBody(HttpPost post) {
      post.setEntity(new ByteArrayEntity(body));
    }
  }


  public UnauthenticatedCUAConnection(final HttpClient client, final URL gatewayUrl)
    throws MalformedURLException {
    this.client = client;
    this.gatewayUrl = gatewayUrl;
    // Keeps only protocol, host and port of the gateway with an empty path, so a gateway at port
    // 8080 with path /a/b gives a root at port 8080 and no path.
    this.serverUrl = new URL(gatewayUrl.getProtocol(), gatewayUrl.getHost(), gatewayUrl.getPort(), "");
  }

  public boolean requiresAuthentication() {
    return false;
  }


  public byte[] post(byte[] request) throws CUAConnectionException, IOException {
    // A new poster per call keeps each response body separate from other calls on this connection.
    final ByteArrayPoster poster = new ByteArrayPoster(request);
    poster.send(gatewayUrl);
    return poster.getResponseBody();
  }

  public byte[] getWebResource(final String path)
    throws CUAConnectionException, IOException {

    final Getter getter = new Getter();
    // The path is resolved against the server root, not against the gateway path.
    getter.send(new URL(serverUrl, path));
    return getter.getResponseBody();
  }
}
