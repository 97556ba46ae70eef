/*
 * Robolectric tests that check IconLoader's lookups by resource entry name. Each of three sets
 * maps index n to its own drawable, index 144 in any set maps to the one expired icon, and the alt
 * set reports 144 icons.
 */
package net.allenia.icons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconLoaderTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Comparing entry names instead of raw ids keeps the assertions independent of the generated R
	 * values.
	 */
	private String name(int id) {
		return context.getResources().getResourceEntryName(id);
	}

	@Test
	public void eachSetGivesTheDrawableOfItsIndexAndIndex144TheExpiredIcon() {
		assertEquals("p_7", name(IconLoader.getIconId(7)));
		assertEquals("i_100", name(IconLoader.getAltIconId(100)));
		assertEquals("l_143", name(IconLoader.getLockIconId(143)));
		assertEquals("p_trial_expired", name(IconLoader.getIconId(144)));
		assertEquals("p_trial_expired", name(IconLoader.getAltIconId(144)));
		assertEquals("p_trial_expired", name(IconLoader.getLockIconId(144)));
		assertEquals(144, IconLoader.getAltIconCount(context));
	}

	@Test
	public void loadIconDecodesThePlaceholderOfTheAltSet() {
		// Arguments 3 and 0 must give a bitmap 32 pixels wide. The other two calls only need to
		// return something.
		Bitmap icon = IconLoader.loadIcon(context, 3, 0);
		assertEquals(32, icon.getWidth());
		assertNotNull(IconLoader.loadIcon(context, 3, 1));
		assertNotNull(IconLoader.loadDrawable(context, 0));
	}
}
