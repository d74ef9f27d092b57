/*
 * Checks that DisplayUtils.getBitmap saves a laid-out WebView as the next numbered photo in the
 * folder named by the static SearchDeviceActivity.photofile_path, and returns false when the view
 * has no size. The shared path is pointed at a temporary folder for the test and restored
 * afterwards.
 */
package com.tellavan.wonder_ai.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import com.tellavan.wonder_ai.activity.SearchDeviceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {
    /**
     * JUnit gives each test a new folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getBitmapSavesTheNextNumberedPhotoAndReportsFailure() throws Exception {
        File dir = tmp.newFolder("photos");
        // photofile_path is a static field shared across the app, so it is restored in finally
        // even when an assertion fails.
        String shared = SearchDeviceActivity.photofile_path;
        SearchDeviceActivity.photofile_path = dir.getPath();
        try {
            saveInto(dir);
        } finally {
            SearchDeviceActivity.photofile_path = shared;
        }
    }

    private static void saveInto(File dir) throws Exception {
        // An existing photo numbered 07 sits beside a non-photo file. The new photo must be
        // numbered 08, one past the existing photo's number.
        assertTrue(new File(dir, "IMG _07  10-00-00.jpg").createNewFile());
        assertTrue(new File(dir, "notes.txt").createNewFile());

        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // Measuring and laying out at 64 x 48 gives the WebView a size to draw into.
        webView.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        webView.layout(0, 0, 64, 48);
        assertTrue(DisplayUtils.getBitmap(webView));
        String[] names = dir.list(new java.io.FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.startsWith("IMG _08  ");
            }
        });
        // Exactly one file numbered 08 must appear; the full directory listing serves as the
        // failure message.
        assertEquals(Arrays.toString(dir.list()), 1, names.length);
        // The name is "IMG _08  " followed by the time as hh-mm-ss and ".jpg", and the file must
        // not be empty.
        assertTrue(names[0].matches("IMG _08  \\d\\d-\\d\\d-\\d\\d\\.jpg"));
        assertTrue(new File(dir, names[0]).length() > 0);

        // A WebView that has not been measured has nothing to save.
        assertFalse(DisplayUtils.getBitmap(new WebView(RuntimeEnvironment.getApplication())));
    }
}
