package unlimited.core.util;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids that keep the temporary files of this client instance, and of each of
 * its transfers, apart from those of others writing to the same folders.
 */
public class InstanceIds {

    private static final String id = Long.toHexString(System.currentTimeMillis())
            + Integer.toHexString(System.identityHashCode(InstanceIds.class));

    private static final AtomicLong next = new AtomicLong();

    private static final Map<Object, String> ids = new IdentityHashMap<Object, String>();

    /** The id of this client instance. */
    public static String getId() {
        return id;
    }

    /** The id of the object, given out on first request until it is forgotten. */
    public static String getIdFor(Object owner) {
        synchronized (ids) {
            String ownerId = ids.get(owner);
            if (ownerId == null) {
                ownerId = id + "." + next.incrementAndGet();
                ids.put(owner, ownerId);
            }
            return ownerId;
        }
    }

    public static void forget(Object owner) {
        synchronized (ids) {
            ids.remove(owner);
        }
    }
}
