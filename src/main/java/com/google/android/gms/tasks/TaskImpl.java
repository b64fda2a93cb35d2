/*
 * Task whose outcome is written once: each completion method records the result or exception and
 * the completed flag under the lock, then drains the listener queue after releasing it. A new
 * listener is enqueued and then drained at once if the task is already complete, so it runs
 * whether it arrives before or after completion. Listeners added without an executor are given
 * TaskExecutors.MAIN_THREAD.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class TaskImpl<TResult> extends Task<TResult> {
   private final Object lock = new Object();
   private final ListenerQueue<TResult> listenerQueue = new ListenerQueue<>();
   @GuardedBy("lock")
   private boolean completed;
   private volatile boolean cancelled;
   @GuardedBy("lock")
   private TResult result;
   @GuardedBy("lock")
   private Exception exception;

   @GuardedBy("lock")
   private final void checkNotComplete() {
      // Guards setResult and setException, so a second completion fails in
      // Preconditions.checkState instead of overwriting the first outcome.
      Preconditions.checkState(!this.completed, "Task is already complete");
   }

   // Delivers the outcome to listeners added after the task completed
   private final void notifyListeners() {
      synchronized (this.lock) {
         if (!this.completed) {
            return;
         }
      }

      this.listenerQueue.dispatchResult(this);
   }

   @Override
   public final Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
      return this.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
   }

   @Override
   public final Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
      this.listenerQueue.addListener(new ExecutorOnCompleteListener(executor, listener));
      this.notifyListeners();
      return this;
   }

   @Override
   public final Exception getException() {
      synchronized (this.lock) {
         return this.exception;
      }
   }

   @Override
   public final boolean isSuccessful() {
      synchronized (this.lock) {
         // A task completed with setResult(null) counts as successful, since only the exception
         // and the cancelled flag are checked.
         return this.completed && !this.cancelled && this.exception == null;
      }
   }

   public final void setException(Exception exception) {
      // The null check runs before the lock, so a null exception is rejected without marking the
      // task complete; otherwise a completed task with no exception would read as successful.
      Preconditions.checkNotNull(exception, "Exception must not be null");
      synchronized (this.lock) {
         this.checkNotComplete();
         this.completed = true;
         this.exception = exception;
      }

      this.listenerQueue.dispatchResult(this);
   }

   public final void setResult(TResult result) {
      synchronized (this.lock) {
         this.checkNotComplete();
         this.completed = true;
         this.result = result;
      }

      this.listenerQueue.dispatchResult(this);
   }

   public final boolean trySetException(Exception exception) {
      Preconditions.checkNotNull(exception, "Exception must not be null");
      synchronized (this.lock) {
         if (this.completed) {
            return false;
         }

         this.completed = true;
         this.exception = exception;
      }

      this.listenerQueue.dispatchResult(this);
      return true;
   }

   public final boolean trySetResult(TResult result) {
      synchronized (this.lock) {
         if (this.completed) {
            return false;
         }

         this.completed = true;
         this.result = result;
      }

      this.listenerQueue.dispatchResult(this);
      return true;
   }
}
