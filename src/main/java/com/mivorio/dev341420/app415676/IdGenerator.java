package com.mivorio.dev341420.app415676;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ from each other, such as PendingIntent request codes.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	public static int next() {
		return lastId.incrementAndGet();
	}
}
