package org.zaldeno.evillage;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MigrateAllFilesToInternalStorageActivityTest {
    @Test
    public void closesAtOnceAsNothingNeedsMoving() {
        // this version keeps its files in the app's own folders: needsMigration() is false
        assertTrue(Robolectric.buildActivity(MigrateAllFilesToInternalStorageActivity.class).setup().get().isFinishing());
        assertNull(HomeTests.nextStarted());
    }
}
