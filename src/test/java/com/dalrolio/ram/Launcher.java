package com.dalrolio.ram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part under Robolectric, which builds BAApplication from the manifest,
 * then creates, starts and resumes BattleAlert.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() {
        Robolectric.buildActivity(BattleAlert.class).setup();
    }
}
