/*
 * Throttles calls to an external service with two sliding windows: a count of calls per period and
 * a sum of text lengths per period. Each check method blocks the calling thread until the recorded
 * history allows the request, then records it, so callers invoke it before each request. A limit
 * of zero or less turns that check off.
 */
package com.e1c.langtool.external;

import com.e1c.langtool.common.Pair;

import java.time.Duration;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalApiAccessLimit {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExternalApiAccessLimit.class);
	
	/**
	 * Window lengths in milliseconds, converted from the constructor's durations.
	 */
	private final long accessApiPeriod;
	private final int accessApiLimit;
	private final long symbolPeriod;
	private final int symbolLimit;
	/**
	 * Running sum of recorded lengths, recomputed from the history only when a request would reach
	 * the limit.
	 */
	private int totalSymbols;
	
	private final Lock lock = new ReentrantLock(true);
	/**
	 * Timestamps are added at the front, so iteration runs newest to oldest; entries outside the
	 * window are dropped only during a check.
	 */
	private final Deque<Long> accessApiHistory = new ConcurrentLinkedDeque<>();
	private final Deque<Pair<Long, Integer>> symbolHistory = new ConcurrentLinkedDeque<>();
	
	public ExternalApiAccessLimit(Duration accessApiPeriod, int accessApiLimit, Duration symbolPeriod, int symbolLimit) {
		this.accessApiPeriod = accessApiPeriod.toMillis();
		this.accessApiLimit = accessApiLimit;
		this.symbolPeriod = symbolPeriod.toMillis();
		this.symbolLimit = symbolLimit;
	}
	
	/**
	 * Sleeping inside this synchronized method holds the monitor, so callers of either check
	 * method on this instance wait too.
	 */
	public synchronized void checkOrWaitAccessApiLimits() {
		if (accessApiLimit <= 0) {
			return;
		}
		
		if (accessApiHistory.size() >= accessApiLimit) {
			int total = 0;
			long lastAccessed = 0;
			long checkTime = System.currentTimeMillis() - accessApiPeriod;
			
			for (Iterator<Long> iterator = accessApiHistory.iterator(); iterator.hasNext();) {
				Long access = iterator.next();
				LOGGER.trace("API Accessed: " + access); //$NON-NLS-1$
				if (access >= checkTime) {
					total++;
					if (lastAccessed == 0) {
						lastAccessed = access;
					}
					// With newest-first order, lastAccessed ends at the limit-th newest entry in
					// the window: limit 3, period 1000, now 1000 and history [900, 500, 100] give
					// 100 and a wait of 1000 - (1000 - 100) = 100 ms.
					if ((total <= accessApiLimit)) {
						lastAccessed = access;
					}
				} else {
					iterator.remove();
				}
			}
			
			if (total + 1 >= accessApiLimit) {
				lock.lock();
				try {
					long toWait = accessApiPeriod - (System.currentTimeMillis() - lastAccessed);
					LOGGER.trace("Access API period: " + accessApiPeriod); //$NON-NLS-1$
					LOGGER.trace("Access API last access: " + lastAccessed); //$NON-NLS-1$
					LOGGER.trace("Access API wait: " + toWait); //$NON-NLS-1$
					if (toWait > 0) {
						Thread.sleep(toWait);
					}
				} catch (InterruptedException e) {
					// The interrupt is kept for the caller to see.
					Thread.currentThread().interrupt();
				} finally {
					lock.unlock();
				}
			}
		}
		// Recorded even when the sleep was interrupted.
		accessApiHistory.addFirst(System.currentTimeMillis());
		LOGGER.trace("Access API total: " + accessApiHistory.size()); //$NON-NLS-1$
	}
	
	public synchronized void checkOrWaitSymbolLimits(int textLength) {
		if (symbolLimit <= 0) {
			return;
		}
		
		if (totalSymbols + textLength >= symbolLimit) {
			int total = 0;
			long lastAccessed = 0;
			long checkTime = System.currentTimeMillis() - symbolPeriod;
			
			for (Iterator<Pair<Long, Integer>> iterator = symbolHistory.iterator(); iterator.hasNext();) {
				Pair<Long, Integer> symbols = iterator.next();
				LOGGER.trace("Symbol limit Accessed: " + symbols.getKey()); //$NON-NLS-1$
				if (symbols.getKey() > checkTime) {
					total += symbols.getValue();
					if (lastAccessed == 0) {
						lastAccessed = symbols.getKey();
					}
					// lastAccessed ends at the oldest entry where the running sum plus this length
					// still fits: limit 100, period 60000, now 70000, history
					// [(50000,40),(20000,50)], length 30 give 50000 and a wait of 40000 ms.
					if ((total + textLength <= symbolLimit)) {
						lastAccessed = symbols.getKey();
					}
				} else {
					iterator.remove();
				}
			}
			
			if (total + textLength >= symbolLimit) {
				lock.lock();
				try {
					long toWait = symbolPeriod - (System.currentTimeMillis() - lastAccessed);
					LOGGER.trace("Symbol limit period: " + symbolPeriod); //$NON-NLS-1$
					LOGGER.trace("Symbol limit last access: " + lastAccessed); //$NON-NLS-1$
					LOGGER.trace("Symbol limit wait: " + toWait); //$NON-NLS-1$
					if (toWait > 0) {
						Thread.sleep(toWait);
					}
				} catch (InterruptedException e) {
					// The interrupt is kept for the caller to see.
					Thread.currentThread().interrupt();
				} finally {
					lock.unlock();
				}
			}
			// The in-window sum measured before waiting; this call's length is added below.
			totalSymbols = total;
		}
		symbolHistory.addFirst(new Pair<>(System.currentTimeMillis(), textLength));
		totalSymbols += textLength;
		LOGGER.trace("Symbol limit: " + totalSymbols); //$NON-NLS-1$
	}
}
