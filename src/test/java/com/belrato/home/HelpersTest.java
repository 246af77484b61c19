/*
 * Checks two static helpers of GCMIntentService: how a picture is cropped round, and which push
 * types count as broadcast or as simple.
 */
package com.belrato.home;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {

	@Test
	public void croppedBitmapIsARoundPictureWithTransparentCorners() {
		Bitmap picture = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		Bitmap round = GCMIntentService.getCroppedBitmap(picture, 40);
		assertEquals(40, round.getWidth());
		assertEquals(40, round.getHeight());
		assertEquals(Color.RED, round.getPixel(20, 20));
		// (20, 1) lies just inside the top of the 40 by 40 circle, while each corner lies outside
		// it and must be fully transparent.
		assertEquals(Color.RED, round.getPixel(20, 1));
		for (int[] corner : new int[][] { { 0, 0 }, { 39, 0 }, { 0, 39 }, { 39, 39 } })
			assertEquals(0, Color.alpha(round.getPixel(corner[0], corner[1])));
	}

	@Test
	public void broadcastAndSimpleTypes() {
		String broadcast = "", simple = "";
		for (int type = 0; type <= 12; type++) {
			broadcast += GCMIntentService.isBroadcastNotif(type) ? type + " " : "";
			simple += GCMIntentService.isSimpleNotif(type) ? type + " " : "";
		}
		// Types 0 to 12 are tried, so these strings pin both sets exactly over that range.
		assertEquals("6 7 8 9 10 11 ", broadcast);
		assertEquals("1 2 6 10 11 ", simple);
	}
}
