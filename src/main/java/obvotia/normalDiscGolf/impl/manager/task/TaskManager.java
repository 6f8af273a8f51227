/*
 * Collects scheduled tasks in one static list. register adds a task and passes it back, so it can
 * wrap the scheduling call, and unregisterAll cancels each task and empties the list for reuse.
 */
package obvotia.normalDiscGolf.impl.manager.task;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.scheduler.BukkitTask;

/**
 * Plug-in wide repeating tasks, kept so onDisable can cancel them all at once.
 */
public final class TaskManager {
    private static final List<BukkitTask> TASKS = new ArrayList<>();

    private TaskManager() {
    }

    /** Keeps the task for unregisterAll and returns it. */
    public static BukkitTask register(BukkitTask task) {
        TASKS.add(task);
        return task;
    }

    public static void unregisterAll() {
        TASKS.forEach(BukkitTask::cancel);
        TASKS.clear();
    }
}
