/*
 * Callback form that ListenerQueue stores and hands a finished Task.
 */
package com.google.android.gms.tasks;

interface QueuedListener<TResult> {
   void onComplete(Task<TResult> task);
}
