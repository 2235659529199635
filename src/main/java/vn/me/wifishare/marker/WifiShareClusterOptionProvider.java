/*
 * Builds map cluster icons whose look depends on how many markers a cluster holds.
 * getClusterOptions picks a pin bitmap and font size by count band, copies the pin, draws the
 * count centred on it and caches the resulting descriptor by exact count. The constructor must run
 * first: it decodes one base bitmap per band and writes resource font sizes into the static size
 * array, which all instances share. One Paint, Rect and ClusterOptions are reused by every call,
 * so calls from several threads at once would share them.
 */
package vn.me.wifishare.marker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.util.LruCache;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

import vn.me.wifishare.R;

public class WifiShareClusterOptionProvider implements ClusterOptionsProvider {
	private static final int[] res = { R.drawable.map_screen_pin_10, R.drawable.map_screen_pin_100,
			R.drawable.map_screen_pin_1000, R.drawable.map_screen_pin_10000, R.drawable.map_screen_pin_10000 };
	private static final int[] forCounts = { 10, 100, 1000, 10000, Integer.MAX_VALUE };
	private static final float clusterFontSize[] = { 15f, 16f, 17f, 18f, 18f };

	/**
	 * Keyed by the exact marker count, so each distinct count is drawn once; at most 128 counts
	 * stay cached.
	 */
	private LruCache<Integer, BitmapDescriptor> cache = new LruCache<Integer, BitmapDescriptor>(128);

	private Paint paint;
	private Rect bounds;
	private ClusterOptions clusterOptions;
	private Bitmap[] baseBitmaps;

	public WifiShareClusterOptionProvider(Resources resources) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bounds = new Rect();
		// Centre anchoring puts the icon's middle on the cluster position; this single object is
		// returned by every call with only its icon swapped.
		clusterOptions = new ClusterOptions().anchor(0.5f, 0.5f);
		baseBitmaps = new Bitmap[res.length];
		for (int i = 0; i < res.length; i++) {
			baseBitmaps[i] = BitmapFactory.decodeResource(resources, res[i]);
		}
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		clusterFontSize[0] = resources.getDimension(R.dimen.custer_font_size_10);
		clusterFontSize[1] = resources.getDimension(R.dimen.custer_font_size_100);
		clusterFontSize[2] = resources.getDimension(R.dimen.custer_font_size_1000);
		clusterFontSize[3] = resources.getDimension(R.dimen.custer_font_size_10000);

	}

	@Override
	public ClusterOptions getClusterOptions(List<Marker> markers) {
		int markersCount = markers.size();
		BitmapDescriptor icon = cache.get(markersCount);
		if (icon == null) {
			// No bound check: the loop stops at the first band whose limit exceeds the count, and
			// the last limit is Integer.MAX_VALUE. For example, 57 fails 57 < 10 and stops at i =
			// 1 with the hundreds pin, while 12000 reaches i = 4.
			for (int i = 0;; i++) {
				Bitmap base = baseBitmaps[i];
				if (markersCount < forCounts[i]) {

					// The font bands use the same bounds as the pins, so a count of exactly 100
					// gets the third size with the third pin.
					if (markersCount < forCounts[0]) {
						paint.setTextSize(clusterFontSize[0]);
					} else if (markersCount < forCounts[1]) {
						paint.setTextSize(clusterFontSize[1]);
					} else if (markersCount < forCounts[2]) {
						paint.setTextSize(clusterFontSize[2]);
					} else {
						paint.setTextSize(clusterFontSize[3]);
					}
					// Drawing needs a mutable bitmap, and writing on the shared base would stamp
					// digits onto every later icon of that band.
					Bitmap bitmap = base.copy(Bitmap.Config.ARGB_8888, true);
					String text;
					// Counts of five or more digits all show the same "9999+" label, though each
					// count still gets its own cache entry.
					if (markersCount > 9999) {
						text = "9999+";
					} else {
						text = String.valueOf(markersCount);
					}

					paint.getTextBounds(text, 0, text.length(), bounds);
					float x = bitmap.getWidth() / 2.0f;
					// bounds.top is negative, measured from the baseline. With a 60 px pin and
					// bounds from -12 to 0, y = (60 - 24) / 2 + 24 - 1 = 41, so the glyphs span
					// about 29 to 41, just below the centre line.
					float y = (bitmap.getHeight() - bounds.height() * 2) / 2.0f - bounds.top * 2 - 1;

					Canvas canvas = new Canvas(bitmap);
					canvas.drawText(text, x, y, paint);

					icon = BitmapDescriptorFactory.fromBitmap(bitmap);

					cache.put(markersCount, icon);
					break;
				}
			}
		}
		return clusterOptions.icon(icon);
	}
}
