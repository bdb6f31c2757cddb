package unlimited.core.util;

/**
 * Counting semaphore type; StreamReceiver declares a field of it and uses no member, so it has none.
 */
public class CountingSemaphore {
}
