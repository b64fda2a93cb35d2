/*
 * Executor-side half of ExecutorOnCompleteListener: when run, it reads the shared listener again
 * under the wrapper's lock, skips a null one, and calls it while holding that lock.
 */
package com.google.android.gms.tasks;

final class CompletionRunnable implements Runnable {
   private final ExecutorOnCompleteListener wrapper;
   private final Task task;

   CompletionRunnable(ExecutorOnCompleteListener wrapper, Task task) {
      this.wrapper = wrapper;
      this.task = task;
   }

   @Override
   public final void run() {
      synchronized (this.wrapper.lock) {
         if (this.wrapper.listener != null) {
            this.wrapper.listener.onComplete(this.task);
         }
      }
   }
}
