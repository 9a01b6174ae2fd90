package common;

/** Base of the tile caches: a miss recorded with its cause ("404" or other) and the time it happened. */
public class CacheBase {
    public static class NotFoundException extends Exception {
        public final String message;
        public final long time;

        public NotFoundException(String message, long time) {
            super(message);
            this.message = message;
            this.time = time;
        }
    }
}
