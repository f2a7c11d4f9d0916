/*
 * Starts the Startup activity under Robolectric and checks that it runs inside NotifierApplication
 * and shows the version string in its layout.
 */
package com.bralador.ams.notifier.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bralador.ams.notifier.AppHost;
import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.R;
import com.bralador.ams.notifier.gui.LanguageSelectActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupTest extends AppHost {

    @Test
    public void startupShowsItsScreenWithTheVersion() {
        // setup() drives the activity through create, start and resume, so its views exist before
        // findViewById is called.
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        assertTrue(startup.getApplication() instanceof NotifierApplication);
        assertEquals("3.50", ((TextView) startup.findViewById(R.id.versionText)).getText().toString());
    }
}
