/*
 * Keeps drawn paths in two stacks for undo and redo, where a null entry marks the end of a group
 * so each undo or redo moves a whole group. addCommand pushes a path and clears redo history,
 * addToStack closes the current group, and executeAll draws the remaining paths in order.
 */
package com.zenredex.widgets;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommandManager {
	// using 2 stacks.
	private List<DrawingPath> currentStack = Collections.synchronizedList(new ArrayList<DrawingPath>());
	private List<DrawingPath> redoStack = Collections.synchronizedList(new ArrayList<DrawingPath>());

	public CommandManager() {
	}

	public void addCommand(DrawingPath command) {
		redoStack.clear();
		currentStack.add(command);
	}

	/**
	 * Pushing null marks a group boundary; calling it twice in a row leaves an empty group.
	 */
	public void addToStack() {
		currentStack.add(null);
	}

	/**
	 * Example: current [A, B, null, C, D, null] loses its top null, redo receives null, then D and
	 * C, leaving current [A, B, null] and redo [null, D, C]. Without a top marker, the paths above
	 * the previous marker still move as one group.
	 */
	public void undo() {

		// The group's end marker, when it has one, goes to the redo stack below the group's paths,
		// so that redo restores the paths and then the marker.
		if (currentStack.size() > 0) {
			if (currentStack.get(currentStack.size() - 1) == null) {
				currentStack.remove(currentStack.size() - 1);
			}
			redoStack.add(null);
		}
		while (currentStack.size() > 0) {
			DrawingPath command = currentStack.get(currentStack.size() - 1);
			if (command == null) {
				break;
			}
			currentStack.remove(currentStack.size() - 1);

			redoStack.add(command);
		}

	}
	
	public int currentStackLength() {
		// Counts group markers as well as paths.
		return currentStack.toArray().length;
	}

	public void executeAll(final Canvas canvas) {
		if (currentStack != null) {
			// Iterating a synchronized list requires holding its lock, or a concurrent change can
			// throw during the loop.
			synchronized (currentStack) {
				for (DrawingPath command : currentStack) {
					if (command != null) {
						command.draw(canvas);
					}
				}
			}
		}
	}

	public boolean hasMoreRedo() {
		return redoStack.size() > 0;

	}

	public boolean hasMoreUndo() {
		// True only if some path remains; markers alone do not count.
		for (DrawingPath command : currentStack) {
			if (command != null) {
				return true;
			}
		}
		return false;
	}

	public void redo() {
		while (redoStack.size() > 0) {
			DrawingPath c = redoStack.get(redoStack.size() - 1);
			if (c == null) {
				break;
			}
			redoStack.remove(redoStack.size() - 1);
			currentStack.add(c);
		}
		// Moves the group's marker back, so in the undo example current returns to [A, B, null, C,
		// D, null].
		if (redoStack.size() > 0) {
			redoStack.remove(redoStack.size() - 1);
			currentStack.add(null);
		}
	}

	@Override
	public String toString() {
		return "CommandManager [currentStack=" + currentStack + ", redoStack="
				+ redoStack + "]";
	}

}
