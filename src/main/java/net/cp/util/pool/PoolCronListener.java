package net.cp.util.pool;

import net.cp.util.cron.CronEntry;
import net.cp.util.cron.CronListenerInterface;
import net.cp.util.log.Log;

/**
 * The <code>PoolCronListener</code> type is used by a <code>PoolingFactory</code> to be 
 * notified when a cron alarm fires, at which point the factory's pool is pruned.
 * 
 * @see PoolingFactory
 * 
 */
class PoolCronListener extends CronListenerInterface {

	/**
	 * The factory whose pool is pruned on each alarm.
	 */
	PoolingFactory factory;

	protected PoolCronListener( PoolingFactory owner, Log log  ) {
		super( log );
		factory = owner;
	}

	public void handleAlarm( CronEntry entry ) {
		// Every alarm prunes the pool, whatever the entry that fired.
		factory.prunePool();
	}
}
