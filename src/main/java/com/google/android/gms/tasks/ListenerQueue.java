/*
 * Holds listeners waiting for a task's outcome and runs each one once, since poll removes it
 * before it is called. The queue is created on the first add, so a dispatch before any add does
 * nothing. The running flag keeps draining to one thread, whose loop also takes listeners added
 * meanwhile.
 */
package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class ListenerQueue<TResult> {
   private final Object lock = new Object();
   @GuardedBy("lock")
   private Queue<QueuedListener<TResult>> queue;
   @GuardedBy("lock")
   private boolean running;

   public final void dispatchResult(Task<TResult> task) {
      // Only one caller drains the queue at a time
      synchronized (this.lock) {
         if (this.queue == null || this.running) {
            return;
         }
         this.running = true;
      }

      while (true) {
         QueuedListener<TResult> listener;
         synchronized (this.lock) {
            listener = this.queue.poll();
            if (listener == null) {
               this.running = false;
               return;
            }
         }

         listener.onComplete(task);
      }
   }

   public final void addListener(QueuedListener<TResult> listener) {
      synchronized (this.lock) {
         if (this.queue == null) {
            this.queue = new ArrayDeque<>();
         }

         this.queue.add(listener);
      }
   }
}
