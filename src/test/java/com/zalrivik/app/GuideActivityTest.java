/*
 * Checks under Robolectric that the guide screen fills its sections container with seven help
 * cards, in order from the SOS card to the widgets card, and that the back button finishes the
 * activity.
 */
package com.zalrivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void showsTheSevenHelpCardsAndBackCloses() {
        // The try-with-resources block closes the controller when the test ends, whether it passes
        // or fails.
        try (ActivityController<GuideActivity> c = Robolectric.buildActivity(GuideActivity.class).setup()) {
            GuideActivity activity = c.get();
            LinearLayout sections = activity.findViewById(R.id.guideSections);
            assertEquals(7, sections.getChildCount());
            TextView first = sections.getChildAt(0).findViewById(R.id.guideTitle);
            // Index 6 is the last of the seven cards counted above.
            TextView last = sections.getChildAt(6).findViewById(R.id.guideTitle);
            assertEquals("Emergency SOS", first.getText().toString());
            assertEquals("Home Screen Widgets", last.getText().toString());

            activity.findViewById(R.id.btnBack).performClick();
            // isFinishing is only true once the click handler has asked the activity to finish.
            assertTrue(activity.isFinishing());
        }
    }
}
