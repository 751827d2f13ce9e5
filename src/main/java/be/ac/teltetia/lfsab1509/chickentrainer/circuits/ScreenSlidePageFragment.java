/*
 * Keeps a circuit image and shows it in the page layout that the pager inflates for this fragment.
 * display() has to run before onCreateView, because the image is only read there. A later call
 * does not change a page that has already been built.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.circuits;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import be.ac.teltetia.lfsab1509.chickentrainer.R;

/**
 * One page of the circuits pager: the circuit image given to display().
 */
public class ScreenSlidePageFragment extends Fragment {
	private Bitmap image;

	public void display(Bitmap image) {
		this.image = image;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View page = inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
		((ImageView) page.findViewById(R.id.circuitview)).setImageBitmap(image);
		return page;
	}
}
