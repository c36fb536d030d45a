/*
 * Walks from launch through Getting Started to the access code screen, opens About from its menu
 * and checks the version text. The open helper then taps each legal document's button on About,
 * waits for LegalDocsActivity, checks its title and the heading at the start of its text, and goes
 * back to About, so the three visits run in sequence from the same screen.
 */
package com.ixravio.ion.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.AccessCodeActivity;
import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.security.LegalDocsActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

import java.util.List;

/**
 * About the app and its legal documents, from the access code screen's menu: the app's name and version, then
 * the license agreement, the patents and the acknowledgements, each shown in full.
 */
public class AboutJobTest extends AppTest {

    @Test
    public void aboutShowsTheVersionAndEachLegalDocument() {
        driver.launch();
        driver.waitFor(GettingStartedActivity.class).findViewById(R.id.btnGetStarted).performClick();
        shadowOf(driver.waitFor(AccessCodeActivity.class)).clickMenuItem(R.id.menu_item_about_app);
        AboutAppActivity about = driver.waitFor(AboutAppActivity.class);
        // The shown texts serve as the failure message, so a miss lists what was on screen.
        assertTrue(Screen.texts(about).toString(), Screen.texts(about).contains("Version 1.0"));

        open(about, "License agreement", "LICENSE AGREEMENT");
        open(about, "Patents", "PATENTS");
        open(about, "Acknowledgements", "ACKNOWLEDGEMENTS");
    }

    private void open(AboutAppActivity about, String button, String heading) {
        Screen.withText(about, button).performClick();
        LegalDocsActivity doc = driver.waitFor(LegalDocsActivity.class);
        List<String> shown = Screen.texts(doc);
        assertTrue(shown.toString(), shown.contains(button));   // the title
        // The text must begin with the upper-case heading followed by a newline, so the heading
        // has to be the document's first line, not just appear somewhere in it.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith(heading + "\n")));
        // Returning to About lets the next call find and tap the next button there.
        Steps.backTo(driver, AboutAppActivity.class);
    }
}
