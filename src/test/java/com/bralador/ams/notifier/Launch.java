package com.bralador.ams.notifier;

import com.bralador.ams.notifier.start.Startup;

import org.junit.Test;

/**
 * The app's start (README): launches start.Startup as the launcher does, runs the host, and prints
 * each screen that comes up, with its texts. Not a test; run it with -Dtest=Launch.
 */
public class Launch extends AppHost {

    @Test
    public void start() throws InterruptedException {
        launch(Startup.class);
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 10) * 1000;
        String shown = "";
        while (System.currentTimeMillis() < end && top() != null) {
            settle();
            String screen = "=== " + top().getClass().getName() + "\n" + screenText(top());
            if (!screen.equals(shown)) System.out.print(screen);
            shown = screen;
            Thread.sleep(100);
        }
    }
}
