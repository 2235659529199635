/*
 * Checks that MoreGameAdapter shows one row per GameInfo in a real ListView inside a Robolectric
 * activity. Each row is expected to show the game's own bitmap, its name, and a marker drawable:
 * the play icon for an installed game and the download icon otherwise. The list is measured and
 * laid out at 480 by 800 so that it creates its child rows. The last step passes the first row
 * back into getView to check that the view is reused and fully rewritten for the other game.
 */
package vn.me.wifishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import vn.me.wifishare.adapter.MoreGameAdapter;
import vn.me.wifishare.model.GameInfo;

public class MoreGameAdapterTest extends HostTestBase {

	/**
	 * Each game gets its own new 48 by 48 bitmap, so assertRow can compare the shown bitmap by
	 * identity with assertSame.
	 */
	private static GameInfo game(String name, boolean installed) {
		GameInfo g = new GameInfo();
		g.name = name;
		g.bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		g.isExistApp = installed;
		return g;
	}

	private static void assertRow(View row, GameInfo g, int marker) {
		assertSame(g.bitmap, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.list_item_image)).getDrawable()).getBitmap());
		assertEquals(g.name, ((TextView) row.findViewById(R.id.list_item_txt)).getText().toString());
		// The marker is compared by the resource id its drawable was created from, which the
		// Robolectric shadow records.
		assertEquals(marker, shadowOf(row.findViewById(R.id.list_item_image_download).getBackground()).getCreatedFromResId());
	}

	@Test
	public void rowPerGameWithIconNameAndPlayOrDownloadMarker() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		GameInfo installed = game("Ban Ca", true), missing = game("Co Tuong", false);
		ListView list = new ListView(activity);
		activity.setContentView(list);
		MoreGameAdapter adapter = new MoreGameAdapter(activity, new ArrayList<>(Arrays.asList(installed, missing)));
		list.setAdapter(adapter);
		// Without measure and layout the ListView creates no child rows, and getChildCount would
		// be zero.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		assertEquals(2, list.getChildCount());
		assertRow(list.getChildAt(0), installed, R.drawable.ico_wifi_play_01);
		assertRow(list.getChildAt(1), missing, R.drawable.ico_wifi_dow_01);
		// A recycled row takes the other game's marker.
		View row = list.getChildAt(0);
		assertSame(row, adapter.getView(1, row, list));
		assertRow(row, missing, R.drawable.ico_wifi_dow_01);
	}
}
