package net.dorroria.ccps.cache;

import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;

public abstract class AbstractPurgingCache<V> extends AbstractCache<V> {

    /**
     * The name of the cache, used to register the cache with the CacheManager.
     */
    protected String name;

    // private fields

    /**
     * The limit beyond which {@link #purge(int)} will be called to perform
     * automatic purging. Limit is in the default unit used by the cache (i.e.,
     * it might be a number of rows, a number of kilobytes, etc.).
     */
    private int purgeLimit;

    /**
     * The percentage of the current cache size that {@link #purge(int)} will be
     * asked to remove, in addition to the amount exceeding the purge limit,
     * when the purge limit is exceeded.
     */
    private int purgePercentage;

    private PurgeTask<V> purgeTask;

    // constructor

    /**
     * Constructor.
     * 
     * @param name
     *            The name of the cache, used to register the cache with the CacheManager.
     * @param purgeLimit
     *            Limit is in the default unit used by the cache (i.e., it might be a number of rows, a number of
     *            kilobytes, etc.).
     * @param purgePercentage
     *            Percentage of the cache size to purge in addition to the amount exceeding the purge limit.
     */
    public AbstractPurgingCache(String name, int purgeLimit, int purgePercentage) {
        this.name = name;
        this.purgeLimit = purgeLimit;
        this.purgePercentage = purgePercentage;

        this.purgeTask = getPurgeTask();
        TaskBoss.getInstance().addTask(purgeTask);
        CacheManager.getInstance().registerCache(name, this);
    }

    // protected methods

    protected abstract PurgeTask<V> getPurgeTask();

    /**
     * Gets the size of the cache in the default unit of the cache (number of rows, kilobytes, etc).
     */
    protected abstract int getSize();

    /**
     * Purges the specified number of data items.
     */
    protected abstract void purge(int purgeAmount);

    // inner classes

    public static abstract class PurgeTask<V> extends RepeatingTask {
        protected AbstractPurgingCache<V> cache;

        private boolean background = false;

        private int backgroundCount = 0;

        public PurgeTask(String id, long period, AbstractPurgingCache<V> cache) {
            super(id, period);
            this.cache = cache;
        }

        @Override
        public final boolean runInBackground() {
            return true;
        }

        @Override
        public final void executeTask() {
            if (background) {
                ++backgroundCount;
            }

            int numberToPurge = 0;
            if (background && backgroundCount == getMaxBackgroundCount()) {
                // Do a full complete purge.
                numberToPurge = Integer.MAX_VALUE;
            }
            else if (!background) {
                // Do a partial purge.
                int size = cache.getSize();
                if (size > cache.purgeLimit) {
                    // Exceeded the limit, so purge the overhead
                    // plus the percentage required.
                    int overheadToPurge = size - cache.purgeLimit;
                    int percentSizePurge = (size * cache.purgePercentage) / 100;
                    numberToPurge = overheadToPurge + percentSizePurge;
                }
            }

            if (numberToPurge > 0) {
                cache.purge(numberToPurge);
            }
        }

        @Override
        public final void clear() {
            super.clear();
        }

        abstract int getMaxBackgroundCount();

        public final void setBackground(boolean value) {
            background = value;
            backgroundCount = 0;
        }
    }
}
