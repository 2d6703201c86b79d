/*
 * Immutable, serializable record of one service in the chain of calls: application instance key,
 * node class, node name and task ID. Equality and hash both use all four fields, so two equal
 * slices always share a hash and slices can serve as keys.
 */
package selveria.cfmu.cua.client;

import java.io.Serializable;
import java.util.Objects;

/**
 * One service of the chain of calls that led to this call.
 */
public final class ServiceSlice implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String applicationInstanceKey;

    private final String nodeClass;

    private final String nodeName;

    private final long taskId;

    public ServiceSlice(String applicationInstanceKey, String nodeClass, String nodeName, long taskId) {
        this.applicationInstanceKey = applicationInstanceKey;
        this.nodeClass = nodeClass;
        this.nodeName = nodeName;
        this.taskId = taskId;
    }

    public String getApplicationInstanceKey() {
        return this.applicationInstanceKey;
    }

    public String getNodeClass() {
        return this.nodeClass;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public long getTaskId() {
        return this.taskId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServiceSlice)) {
            return false;
        }
        ServiceSlice that = (ServiceSlice) o;
        // The task ID is compared first as a plain number; null strings count as equal to each
        // other.
        return this.taskId == that.taskId
                && Objects.equals(this.applicationInstanceKey, that.applicationInstanceKey)
                && Objects.equals(this.nodeClass, that.nodeClass)
                && Objects.equals(this.nodeName, that.nodeName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.applicationInstanceKey, this.nodeClass, this.nodeName, this.taskId);
    }
}
