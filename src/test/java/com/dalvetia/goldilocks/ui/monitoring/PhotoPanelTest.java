package com.dalvetia.goldilocks.ui.monitoring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.models.picture.PictureFileStore;
import com.dalvetia.goldilocks.models.picture.PictureReader;
import com.dalvetia.goldilocks.ui.monitoring.photo.preview.PictureAdapter;
import com.dalvetia.goldilocks.ui.monitoring.photo.preview.PictureCarousel;
import com.delair.delairflightdeck.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The monitor's photo panel (job 41) on a tablet: pictures the drone stand-in sends to the app's
 * picture port (UDP 50884) are listed in the panel's preview tab and open full screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "w1280dp-h800dp-land")
// the thumbnails and the full-screen picture decode the stored JPEG: the bitmaps must really be decoded
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPanelTest extends MonitorTestBase {

    /** The picture store's folder is process-wide: pictures of an earlier test would be listed too. */
    @Before
    public void clearStoredPictures() {
        PictureFileStore.clearPictures();
    }

    /** Job 41: a picture sent by the drone is listed in the photo panel and shown full screen. */
    @Test
    public void pictureShownInPanelAndPreview() throws Exception {
        PictureCarousel carousel = openPreviewTab();
        byte[] sent = drone.sendPicture(null, false, -1);
        waitUntil("picture listed", () -> carousel.getChildCount() == 1, 8000);
        assertArrayEquals(sent, Files.readAllBytes(((PictureAdapter) carousel.getAdapter()).getPicture(0).getFile().toPath()));
        View row = carousel.getChildAt(0);
        assertEquals("1", ((TextView) row.findViewById(R.id.text)).getText().toString());
        ImageView thumbnail = row.findViewById(R.id.picture_preview);
        waitUntil("thumbnail shown", () -> thumbnail.getDrawable() != null, 5000);
        assertEquals(64, thumbnail.getDrawable().getIntrinsicWidth());

        row.performClick();
        idle(400);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("1", ((TextView) preview.findViewById(R.id.number)).getText().toString());
        ImageView photo = preview.findViewById(R.id.photo_view);
        assertEquals(64, photo.getDrawable().getIntrinsicWidth());
        assertEquals(48, photo.getDrawable().getIntrinsicHeight());
    }

    /** A picture whose end is lost is dropped when the next one begins; the next one is listed alone. */
    @Test
    public void truncatedPictureDropped() throws Exception {
        PictureCarousel carousel = openPreviewTab();
        // the marker, the metadata and the first 143 bytes of the image only
        drone.sendPicture(null, false, 600);
        byte[] sent = drone.sendPicture(null, false, -1);
        waitUntil("picture listed", () -> carousel.getAdapter().getItemCount() == 1, 8000);
        idle(500);
        assertEquals(1, carousel.getAdapter().getItemCount());
        assertArrayEquals(sent, Files.readAllBytes(((PictureAdapter) carousel.getAdapter()).getPicture(0).getFile().toPath()));
    }

    /** A picture whose header marker is split between two datagrams is still stored. */
    @Test
    public void pictureWithHeaderSplitAcrossDatagramsIsStored() {
        byte[] stream = framedPicture(new byte[] {1, 2, 3, 4, 5});
        PictureReader reader = new PictureReader();
        reader.feed(ByteBuffer.wrap(stream, 0, 4).slice());
        reader.feed(ByteBuffer.wrap(stream, 4, stream.length - 4).slice());
        assertEquals(1, PictureFileStore.listPictures(false).size());
    }

    /** A datagram that holds a picture's end and the next picture's header: both pictures are stored. */
    @Test
    public void pictureEndingBeforeTheNextHeaderInOneDatagramIsStored() {
        byte[] first = framedPicture(new byte[] {1, 2, 3, 4, 5});
        byte[] second = framedPicture(new byte[] {6, 7, 8, 9});
        // the first datagram ends after the header, the metadata and three image bytes
        int cut = 8 + 449 + 3;
        ByteBuffer rest = ByteBuffer.allocate(first.length - cut + second.length).put(first, cut, first.length - cut).put(second);
        PictureReader reader = new PictureReader();
        reader.feed(ByteBuffer.wrap(first, 0, cut).slice());
        reader.feed((ByteBuffer) rest.flip());
        assertEquals(2, PictureFileStore.listPictures(false).size());
    }

    /** The bytes the drone sends for one picture: header marker, metadata, image, footer marker. */
    private static byte[] framedPicture(byte[] image) {
        ByteBuffer meta = ByteBuffer.allocate(449).order(ByteOrder.LITTLE_ENDIAN);
        meta.putInt(0, 0x08).putInt(200, image.length);
        ByteBuffer stream = ByteBuffer.allocate(8 + 449 + image.length + 6);
        stream.put("#DeLaiR#".getBytes(StandardCharsets.US_ASCII)).put(meta.array()).put(image)
                .put("#TeCh#".getBytes(StandardCharsets.US_ASCII));
        return stream.array();
    }

    /** The monitor on a flying drone, with the photo panel opened by its camera button on the preview tab. */
    private PictureCarousel openPreviewTab() throws Exception {
        open(false);
        // the port is fixed, and a test run in another process on this machine may hold it for a
        // while: the link retries every 5 s
        waitUntil("picture link listening", PhotoPanelTest::pictureLinkListening, 60000);
        // the camera reports it captures (sensor 9, status channel 12, capture flag bit 0)
        drone.play("send PC 103 u8:9 u8:12" + " u8:0".repeat(10) + " f32:1.4E-45" + " f32:0".repeat(10));
        View camera = activity.findViewById(R.id.captureControlView);
        waitUntil("camera button shown", camera::isShown, 8000);
        camera.findViewById(R.id.capture_vertical_ll).performClick();
        idle(200);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        idle(300);
        return activity.findViewById(R.id.picture_preview_carousel);
    }

    /** True once the app's picture link has bound its port. */
    private static boolean pictureLinkListening() {
        Object link = ReflectionHelpers.getField(CommLinkManager.getInstance(), "pictureLink");
        return ReflectionHelpers.getField(link, "socket") != null;
    }
}
