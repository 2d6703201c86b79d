package selveria.cfmu.cua.time;

/**
 * Source of the technical time used by the load balancer and sent in request headers.
 */
public final class TimeServer {

    private TimeServer() {
    }

    /**
     * @return the technical time in milliseconds
     */
    public static long getTechnicalTime() {
        return System.currentTimeMillis();
    }
}
