// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks): the
// outcome of work that Tasks.call runs on an executor, read with Tasks.await.
package com.google.android.gms.tasks;

import java.util.concurrent.CompletableFuture;

public abstract class Task<TResult> {
  final CompletableFuture<TResult> outcome = new CompletableFuture<>();
}
