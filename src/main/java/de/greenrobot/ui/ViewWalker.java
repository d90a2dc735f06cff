package de.greenrobot.ui;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewWalker {

	private boolean skipChildren;
	private boolean finished;

	/**
	 * Visits every view depth-first, parent before children; this static form cannot skip or stop
	 * early.
	 */
	public static void walkViewTree(View view, ViewVisitor visitor) {
		visitor.visitView(view);
		if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view;
			for (int i = 0; i < parent.getChildCount(); i++) {
				View kid = parent.getChildAt(i);
				walkViewTree(kid, visitor);
			}
		}
	}

	public void walkViewTree(View view) {
		visitView(view);
		// Checked after visitView, so skipChildren() or finish() called while visiting this view
		// already takes effect here.
		if (view instanceof ViewGroup && !skipChildren && !finished) {
			ViewGroup parent = (ViewGroup) view;
			for (int i = 0; i < parent.getChildCount(); i++) {
				View kid = parent.getChildAt(i);
				walkViewTree(kid);
				if (finished) {
					break;
				}
			}
		}
		// Reset after each view so that skipChildren() only affects the view that called it.
		// finished is never reset, so after finish() any later walk on this instance visits only
		// its root.
		skipChildren = false;
	}

	/** Does not visit child views of the current view being visited */
	protected void skipChildren() {
		skipChildren = true;
	}

	protected void finish() {
		finished = true;
	}

	protected abstract void visitView(View view);

	public static interface ViewVisitor {
		void visitView(View view);
	}

}
