/*
 * Stand-in for the engine library's composite task (also called task group). Children added before
 * or while it runs are started in the order added; a child added with the "successive" mode waits
 * until every child added before it has finished. A child that is already running is watched, not
 * restarted. The composite is done when all children have finished; it fails with the child's
 * error (and cancels the others) when a child fails, unless that child was added with canFail.
 */
package rs.core.task;

import java.util.ArrayList;
import java.util.List;

public class CompositeTask extends BackgroundTask {
    private static final class Child {
        final BackgroundTask task;
        final boolean canFail;
        final boolean successive;

        Child(BackgroundTask task, boolean canFail, boolean successive) {
            this.task = task;
            this.canFail = canFail;
            this.successive = successive;
        }
    }

    private final ArrayList<Child> children = new ArrayList<>();
    private boolean childrenStarted;
    private boolean updating;
    private boolean dirty;

    public CompositeTask() {
    }

    public final void add(BackgroundTask task) {
        add(task, false, null);
    }

    public final void add(BackgroundTask task, boolean canFail) {
        add(task, canFail, null);
    }

    public final void add(BackgroundTask task, boolean canFail, String mode) {
        children.add(new Child(task, canFail, "successive".equals(mode)));
        task.parentHook = () -> thread.execute(() -> {
            update();
            return kotlin.Unit.INSTANCE;
        });
        if (childrenStarted) update();
    }

    /** Adds the task when there is one. */
    public final void addOrNot(BackgroundTask task) {
        if (task != null) add(task);
    }

    public final List<BackgroundTask> getChildren() {
        ArrayList<BackgroundTask> tasks = new ArrayList<>();
        for (Child child : children) tasks.add(child.task);
        return tasks;
    }

    @Override
    protected void doStart() {
        childrenStarted = true;
        update();
    }

    @Override
    public void cancel() {
        super.cancel();
        for (Child child : new ArrayList<>(children)) child.task.cancel();
    }

    private void update() {
        if (!isRunning()) return;
        if (updating) {
            dirty = true;
            return;
        }
        updating = true;
        try {
            do {
                dirty = false;
                if (!pass()) return;
            } while (dirty);
        } finally {
            updating = false;
        }
    }

    /** Starts what may start; returns false once this task has finished. */
    private boolean pass() {
        boolean allFinished = true;
        for (Child child : new ArrayList<>(children)) {
            BackgroundTask task = child.task;
            if (task.isFinished()) {
                if (task.getError() != null && !child.canFail) {
                    for (Child other : new ArrayList<>(children)) other.task.cancel();
                    errorFinish(task.getError());
                    return false;
                }
                continue;
            }
            if (child.successive && !allFinished) return true;
            allFinished = false;
            if (!task.isStarted()) task.start();
            if (!isRunning()) return false;
        }
        if (allFinished) {
            done();
            return false;
        }
        return true;
    }
}
