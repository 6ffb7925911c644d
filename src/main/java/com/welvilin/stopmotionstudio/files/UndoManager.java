package com.welvilin.stopmotionstudio.files;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Undo and redo of the painter's actions. An action registered while an undo runs is its redo, and
 * one registered while a redo runs goes back on the undo stack; a new action clears the redo stack.
 * Each change is announced (CAUndoManagerWillCloseUndoGroupNotification on a registration,
 * CAUndoManagerDidUndoChangeNotification, CAUndoManagerDidRedoChangeNotification).
 */
public class UndoManager {

    private static UndoManager instance;
    private final Deque<Runnable> undoStack = new ArrayDeque<>();
    private final Deque<Runnable> redoStack = new ArrayDeque<>();
    private boolean undoing;
    private boolean redoing;

    public static UndoManager getInstance() {
        if (instance == null) {
            instance = new UndoManager();
        }
        return instance;
    }

    public void registerUndo(Runnable action) {
        if (undoing) {
            redoStack.push(action);
        } else {
            undoStack.push(action);
            if (!redoing)
                redoStack.clear();
        }
        NotificationCenter.post(Preferences.getInstance().context, "CAUndoManagerWillCloseUndoGroupNotification");
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void undo() {
        if (undoStack.isEmpty())
            return;
        undoing = true;
        try {
            undoStack.pop().run();
        } finally {
            undoing = false;
        }
        NotificationCenter.post(Preferences.getInstance().context, "CAUndoManagerDidUndoChangeNotification");
    }

    public void redo() {
        if (redoStack.isEmpty())
            return;
        redoing = true;
        try {
            redoStack.pop().run();
        } finally {
            redoing = false;
        }
        NotificationCenter.post(Preferences.getInstance().context, "CAUndoManagerDidRedoChangeNotification");
    }

    public void clearActions() {
        undoStack.clear();
        redoStack.clear();
    }
}
