package app.res;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The build's resource pipeline end to end: aapt's R, target/resources.ap_ and Robolectric. Until the
 * start issue brings LVZApp into the build, a plain Application stands in for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {

	@Test
	public void updateIssuePopupOffersTwoGermanOptions() {
		Application app = RuntimeEnvironment.getApplication();
		String[] options = app.getResources().getStringArray(ArrayResourceIds.updateIssuePopupOptions);
		assertEquals(2, options.length);
		assertEquals("Aktualisieren", options[0]);
	}
}
