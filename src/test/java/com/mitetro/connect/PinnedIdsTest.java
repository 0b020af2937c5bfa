package com.mitetro.connect;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedIdsTest {

    @Test
    public void givenIdsResolveInThePackagedTable() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("app_name", app.getResources().getResourceEntryName(R.string.app_name));
        assertEquals("Theme.MitetroConnect", app.getResources().getResourceEntryName(R.style.Theme_MitetroConnect));
    }
}
