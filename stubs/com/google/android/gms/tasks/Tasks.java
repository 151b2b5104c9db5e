// Stand-in for Google Play services' Tasks (com.google.android.gms:play-services-tasks).
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
  private Tasks() {}

  /** Runs the callable on the executor; its exception fails the task. */
  public static <TResult> Task<TResult> call(Executor executor, Callable<TResult> callable) {
    Task<TResult> task = new Task<TResult>() {};
    executor.execute(() -> {
      try {
        task.outcome.complete(callable.call());
      } catch (Exception failure) {
        task.outcome.completeExceptionally(failure);
      }
    });
    return task;
  }

  /** Blocks until the task completes; a failed task throws ExecutionException with its cause. */
  public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
      throws ExecutionException, InterruptedException, TimeoutException {
    return task.outcome.get(timeout, unit);
  }
}
