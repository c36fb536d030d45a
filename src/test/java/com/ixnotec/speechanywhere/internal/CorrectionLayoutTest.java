/*
 * A Robolectric test for the correction popup. It builds the popup from XML with six enabled
 * alternatives, one disabled alternative and one command, and puts its view in a running activity.
 * It then checks the title, the page dots and the button labels, and checks that tapping buttons
 * passes their ids, in order, to the controller.
 */
package com.ixnotec.speechanywhere.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnotec.speechanywhere.internal.core.VuiControllerBase;
import com.ixnotec.speechanywhere.internal.ui.CorrectionLayout;
import com.ixravio.ion.security.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CorrectionLayoutTest {
    /**
     * The alternative alt-off has enabled="false", so it must get no button. The command has two
     * labels, but only the first is expected on its button.
     */
    private static final String XML = "<correction>"
            + "<item type=\"alternative\" id=\"alt-1\"><text>one</text></item>"
            + "<item type=\"alternative\" id=\"alt-2\"><text>two</text></item>"
            + "<item type=\"alternative\" id=\"alt-off\" enabled=\"false\"><text>hidden</text></item>"
            + "<item type=\"alternative\" id=\"alt-3\"><text>three</text></item>"
            + "<item type=\"alternative\" id=\"alt-4\"><text>four</text></item>"
            + "<item type=\"alternative\" id=\"alt-5\"><text>five</text></item>"
            + "<item type=\"alternative\" id=\"alt-6\"><text>six</text></item>"
            + "<item type=\"command\" id=\"cmd-delete\"><label>Delete</label><label>Remove</label></item>"
            + "</correction>";

    @Test
    public void popupShowsItemsAndHandsTappedIdToController() {
        // Running setup takes the activity through create, start and resume, so content views can
        // be attached to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> chosen = new ArrayList<String>();
        CorrectionLayout correction = new CorrectionLayout(activity, "guid-1", XML, "en-US");
        // The anonymous controller records each id passed to choose in the chosen list, in call
        // order.
        correction.setController(new VuiControllerBase() {
            @Override
            public void choose(String id) {
                chosen.add(id);
            }
        });
        activity.setContentView(correction.getView());
        // Idling the main looper runs the tasks posted there, so the buttons exist before the
        // lookups.
        shadowOf(Looper.getMainLooper()).idle();

        View root = correction.getView();
        assertEquals("Tap an alternative or a command",
                ((TextView) root.findViewById(R.id.com_ixnotec_speechanywhere_correction_title)).getText().toString());
        // six alternatives on a normal portrait screen: two pages, so two page dots
        assertEquals(2, ((LinearLayout) root.findViewById(R.id.com_ixnotec_speechanywhere_correction_layout_viewPagerCountDots)).getChildCount());
        assertEquals("2. two", ((Button) root.findViewWithTag("alt-2")).getText().toString());
        // Buttons are numbered by position among the enabled alternatives. So alt-6 reads "6. six"
        // even though it is the seventh item, because the disabled one is skipped.
        assertEquals("6. six", ((Button) root.findViewWithTag("alt-6")).getText().toString());
        assertEquals("Delete", ((Button) root.findViewWithTag("cmd-delete")).getText().toString());
        // No button is tagged with the disabled alternative's id.
        assertNull(root.findViewWithTag("alt-off"));

        root.findViewWithTag("alt-2").performClick();
        root.findViewWithTag("cmd-delete").performClick();
        // The list comparison also checks the order of the two taps.
        assertEquals(Arrays.asList("alt-2", "cmd-delete"), chosen);
    }
}
