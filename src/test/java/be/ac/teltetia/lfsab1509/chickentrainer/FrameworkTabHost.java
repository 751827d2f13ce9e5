package be.ac.teltetia.lfsab1509.chickentrainer;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list and adds no tab views, where a phone's
 * TabHost adds one to its TabWidget per tab: these empty shadows let the framework's TabHost run.
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}
}
