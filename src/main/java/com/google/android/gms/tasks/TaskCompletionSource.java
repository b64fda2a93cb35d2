/*
 * Producer side of a task: it owns one TaskImpl, exposes it through getTask and forwards
 * completion to it. The set methods fail on an already complete task, while the try methods return
 * false instead.
 */
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
   private final TaskImpl<TResult> task = new TaskImpl<>();

   public Task<TResult> getTask() {
      return this.task;
   }

   public void setException(Exception exception) {
      this.task.setException(exception);
   }

   public void setResult(TResult result) {
      this.task.setResult(result);
   }

   public boolean trySetException(Exception exception) {
      return this.task.trySetException(exception);
   }

   public boolean trySetResult(TResult result) {
      return this.task.trySetResult(result);
   }
}
