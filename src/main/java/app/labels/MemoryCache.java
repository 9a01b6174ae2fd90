/*
 * Each entry holds its value and the time of its put. get drops an expired entry when it reads it.
 * After each put, the LinkedHashMap evicts its eldest entry once there are more than maxSize. That
 * order counts reads only when accessOrder is true; otherwise it is insertion order. All methods
 * lock the instance.
 */
package app.labels;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keys (with optional values) kept for a limited time, at most maxSize of them, least recently used dropped first. */
public class MemoryCache {
  private final long expireMillis;
  private final LinkedHashMap<String, Object[]> entries;

  public MemoryCache(final int maxSize, boolean accessOrder, long expireMillis) {
    this.expireMillis = expireMillis;
    this.entries = new LinkedHashMap<String, Object[]>(16, 0.75f, accessOrder) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
        return size() > maxSize;
      }
    };
  }

  public synchronized void put(String key, Object value) {
    // Putting a key again resets its time.
    entries.put(key, new Object[]{value, System.currentTimeMillis()});
  }

  public synchronized Object get(String key) {
    Object[] entry = entries.get(key);
    if (entry == null) {
      return null;
    }
    // Age counts from the put, not the last read: with expireMillis 60000, an entry put at 0 and
    // read at 60001 is removed and gives null.
    if (System.currentTimeMillis() - (Long) entry[1] > expireMillis) {
      entries.remove(key);
      return null;
    }
    return entry[0];
  }

  public synchronized boolean contains(String key) {
    // Also true for a key stored with a null value, unless get has just removed it as expired.
    return get(key) != null || entries.containsKey(key);
  }

  public synchronized void remove(String key) {
    entries.remove(key);
  }

  public synchronized void clear() {
    entries.clear();
  }
}
