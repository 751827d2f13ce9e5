package be.ac.teltetia.lfsab1509.chickentrainer.circuits;

import android.content.Context;
import android.widget.ImageView;

import be.ac.teltetia.lfsab1509.chickentrainer.CircuitsActivity;
import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;

/**
 * One preview tile under the circuits pager: the named circuit's snapshot inside a frame of the
 * tile's colour. The index is the circuit's position in the pager.
 */
public class CircuitSnapshotView extends ImageView {
	private int index;

	public CircuitSnapshotView(Context context, int index) {
		super(context);
		this.index = index;
		int margin = CircuitsActivity.SNAPSHOT_PREVIEW_MARGIN;
		setPadding(margin, margin, margin, margin);
		setScaleType(ScaleType.FIT_XY);
	}

	/** The frame's colour. */
	public void setColor(int color) {
		setBackgroundColor(color);
	}

	/** Shows the snapshot of the circuit with this name. */
	public void setText(String circuitName) {
		setContentDescription(circuitName);
		setImageBitmap(Controller.getCircuitImage(circuitName));
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
