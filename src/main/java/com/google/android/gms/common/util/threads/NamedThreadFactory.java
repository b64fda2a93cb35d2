/*
 * Creates threads through the platform default factory, wraps each runnable in a PriorityRunnable
 * carrying the factory's priority (0 from the one-argument constructor), and renames every thread
 * "<name>[<n>]" from a per-factory counter starting at 0, so a factory named "worker" yields
 * worker[0], worker[1] and so on.
 */
package com.google.android.gms.common.util.threads;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
   private final AtomicInteger threadCounter;
   private final ThreadFactory defaultFactory;
   private final String name;
   private final int priority;

   public NamedThreadFactory(String name) {
      this(name, 0);
   }

   public NamedThreadFactory(String name, int priority) {
      this.threadCounter = new AtomicInteger();
      this.defaultFactory = Executors.defaultThreadFactory();
      this.name = Preconditions.checkNotNull(name, "Name must not be null");
      this.priority = priority;
   }

   @Override
   public Thread newThread(Runnable runnable) {
      Thread thread = this.defaultFactory.newThread(new PriorityRunnable(runnable, this.priority));
      String threadName = this.name;
      // getAndIncrement gives concurrent callers distinct numbers.
      int threadNumber = this.threadCounter.getAndIncrement();
      // Threads are named "<name>[<number>]"
      StringBuilder builder = (new StringBuilder(String.valueOf(threadName).length() + 13)).append(threadName).append("[");
      // A capacity of name length plus 13 fits the two brackets and the 11 characters of the
      // longest int, -2147483648.
      builder.append(threadNumber);
      builder.append("]");
      thread.setName(builder.toString());
      return thread;
   }
}
