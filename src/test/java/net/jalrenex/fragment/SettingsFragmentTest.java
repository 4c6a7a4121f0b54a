package net.jalrenex.fragment;

import static org.junit.Assert.assertTrue;

import net.jalrenex.AppTestBase;
import net.jalrenex.content.BibleService;

import org.junit.Test;

public class SettingsFragmentTest extends AppTestBase {

    @Test
    public void downloadInstallsModule() {
        startApp();
        install("KJV");
        assertTrue(BibleService.getInstance(activity).getContentDao().checkInstalledContent(0));
    }
}
