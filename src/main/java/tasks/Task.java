package tasks;

/** A pending result with success and failure listeners; see app.tasks.CompletableTask. */
public abstract class Task<TResult> {
    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract boolean isCanceled();

    public abstract boolean isSuccessful();

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
