package mylib;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * Java から suspend fun を呼ぶための Continuation。結果を CompletableFuture に渡す。
 */
public class CustomContinuation<T> implements Continuation<T> {

    private final CompletableFuture<T> mFuture;

    public CustomContinuation(CompletableFuture<T> future) {
        mFuture = future;
    }

    @NonNull
    @Override
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void resumeWith(@NonNull Object result) {
        // kotlin.Result arrives unboxed: the value itself, or a Result.Failure holding the exception.
        if (result instanceof Result.Failure) {
            mFuture.completeExceptionally(((Result.Failure) result).exception);
        } else {
            mFuture.complete((T) result);
        }
    }
}
