/*
 * Shares its lock and listener fields with CompletionRunnable at package level. onComplete only
 * peeks at the listener under the lock and releases it before calling execute. The runnable checks
 * the listener again on the executor thread, so a null listener is never invoked.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * Runs an OnCompleteListener on the given executor instead of the completing thread.
 */
final class ExecutorOnCompleteListener<TResult> implements QueuedListener<TResult> {
   final Object lock = new Object();
   private final Executor executor;
   @GuardedBy("lock")
   OnCompleteListener<TResult> listener;

   public ExecutorOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
      this.executor = executor;
      this.listener = listener;
   }

   @Override
   public final void onComplete(Task<TResult> task) {
      synchronized (this.lock) {
         if (this.listener == null) {
            return;
         }
      }

      this.executor.execute(new CompletionRunnable(this, task));
   }
}
