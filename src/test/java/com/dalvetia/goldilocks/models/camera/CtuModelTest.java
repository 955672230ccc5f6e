/*
 * Feeds reply lines to CtuModel.parseVersionLine and reads back the version, the status code and
 * the capture permission. The first test shows capture is refused on a fresh model and allowed
 * after one line. The second shows each new line replaces the previous values and an empty line
 * leaves them as they were.
 */
package com.dalvetia.goldilocks.models.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvetia.goldilocks.TestApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The CTU version line (CT 3 reply): "version, payload, marked code". Capture is offered only once
 * a version is known.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CtuModelTest {

    private CtuModel ctu;

    @Before
    public void setUp() throws Exception {
        TestApplication.readyForLogging();
        ctu = new CtuModel();
    }

    @Test
    public void versionLineSetsVersionAndCodeAndAllowsCapture() {
        assertFalse(ctu.canCapture());

        // Only the digits after the marker are kept: "*42" gives "42" here and "#7" gives "7" in
        // the next test, so both marker characters are accepted.
        ctu.parseVersionLine("1.2 x *42");

        assertEquals("1.2", ctu.getVersion().toString());
        assertEquals("42", ctu.getStatusCode());
        assertTrue(ctu.canCapture());
    }

    @Test
    public void laterLinesReplaceTheVersionAndAnEmptyLineChangesNothing() {
        ctu.parseVersionLine("1.2 x *42");
        ctu.parseVersionLine("1.3 x #7");
        assertEquals("1.3", ctu.getVersion().toString());
        assertEquals("7", ctu.getStatusCode());

        ctu.parseVersionLine("");
        assertEquals("1.3", ctu.getVersion().toString());
        assertEquals("7", ctu.getStatusCode());
    }
}
