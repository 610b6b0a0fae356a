/*
 * Stand-in for the engine library's task. start() runs doInit() and doStart() on the task's thread
 * (the creating thread's, unless one is given); the task ends once through done(), errorFinish() or
 * cancel(), from any thread: the end is handed to the task's thread, where doFinish(), the finish
 * callback and then the finish signal run, once. Served in Kotlin both as properties and as calls
 * (isSuccess / isSuccess(), error, name, onFinishCallback).
 */
package rs.core.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.core.RsError;
import rs.core.event.Signal;
import rs.core.thread.ThreadController;

public class BackgroundTask {
    /** The mode a landscape save wizard starts in (wizard.LandscapeSaveTask.start). */
    public static final int SAVE_LANDSCAPE = 1;

    /** Called once when the task ends. */
    public interface EventListener {
        void onFinish(TaskEvent event);
    }

    /** The finish callback under the name some callers give it. */
    public interface OnFinishCallback extends EventListener {
    }

    public final Signal<TaskEvent> onFinishSignal = new Signal<>();

    protected final ThreadController thread;
    private EventListener onFinishCallback;
    private String name;
    private boolean started;
    private boolean finished;
    private boolean cancelled;
    private boolean disposed;
    private boolean restartAllowed;
    private RsError error;
    /** The owning composite's hook, run after the public finish handlers. */
    Runnable parentHook;

    public BackgroundTask() {
        this(null);
    }

    public BackgroundTask(ThreadController thread) {
        this.thread = thread != null ? thread : ThreadController.current();
    }

    public final void start() {
        // A restartable task that is still running (e.g. already started by its group) keeps running.
        if (started && !finished && restartAllowed) return;
        if (started && !(finished && restartAllowed)) throw new IllegalStateException("task already started: " + this);
        started = true;
        finished = false;
        cancelled = false;
        error = null;
        thread.execute(() -> {
            if (finished) return Unit.INSTANCE;
            doInit();
            if (!finished) doStart();
            return Unit.INSTANCE;
        });
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doFinish(TaskEvent event) {
    }

    public final void done() {
        finish(null);
    }

    public final void errorFinish(RsError error) {
        finish(error);
    }

    public void cancel() {
        if (finished || cancelled) return;
        cancelled = true;
        finish(null);
    }

    public void dispose() {
        disposed = true;
        onFinishSignal.removeAll();
        onFinishCallback = null;
    }

    private void finish(RsError error) {
        thread.execute(() -> {
            if (finished) return Unit.INSTANCE;
            finished = true;
            this.error = error;
            TaskEvent event = new TaskEvent(this);
            doFinish(event);
            if (onFinishCallback != null) onFinishCallback.onFinish(event);
            onFinishSignal.dispatch(event);
            if (parentHook != null) parentHook.run();
            return Unit.INSTANCE;
        });
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return started && !finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isSuccess() {
        return finished && !cancelled && error == null;
    }

    public RsError getError() {
        return error;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRestartAllowed(boolean allowed) {
        restartAllowed = allowed;
    }

    public EventListener getOnFinishCallback() {
        return onFinishCallback;
    }

    public void setOnFinishCallback(EventListener callback) {
        onFinishCallback = callback;
    }

    public void setOnFinishCallbackFun(Function1<? super TaskEvent, Unit> callback) {
        onFinishCallback = callback::invoke;
    }

    @Override
    public String toString() {
        String n = name != null ? name : getClass().getSimpleName();
        return n + "[started=" + started + ", finished=" + finished + ", cancelled=" + cancelled + ", error=" + error + "]";
    }
}
