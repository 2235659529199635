package vn.me.wifishare.marker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import java.util.List;

import vn.me.wifishare.util.StringUtils;

/**
 * Info window contents for the hotspot map, built in code: a single marker shows its title (the
 * network name) over its snippet (the address); a cluster shows how many hotspots it holds over
 * the names of the first few.
 */
public class WifiShareInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	/**
	 * How many names a cluster lists before it ends with an ellipsis.
	 */
	private static final int MAX_CLUSTER_NAMES = 3;

	private final Context context;

	public WifiShareInfoWindowAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Returning null keeps the map's standard window frame, which then asks getInfoContents for
	 * what goes inside it.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView tvTitle = createTextView(16, Color.BLACK);
		tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
		layout.addView(tvTitle);

		TextView tvSnippet = createTextView(13, Color.DKGRAY);
		layout.addView(tvSnippet);

		if (marker.isCluster()) {
			List<Marker> markers = marker.getMarkers();
			int count = markers == null ? 0 : markers.size();
			tvTitle.setText(String.valueOf(count));
			setTextOrHide(tvSnippet, clusterNames(markers));
		} else {
			setTextOrHide(tvTitle, marker.getTitle());
			setTextOrHide(tvSnippet, marker.getSnippet());
		}

		return layout;
	}

	/**
	 * The titles of the first markers, one a line, with an ellipsis line when more follow.
	 */
	private String clusterNames(List<Marker> markers) {
		if (markers == null) {
			return null;
		}
		StringBuilder names = new StringBuilder();
		int listed = 0;
		for (Marker m : markers) {
			if (StringUtils.isBlank(m.getTitle())) {
				continue;
			}
			if (listed == MAX_CLUSTER_NAMES) {
				names.append("\n\u2026");
				break;
			}
			if (listed > 0) {
				names.append('\n');
			}
			names.append(m.getTitle());
			listed++;
		}
		return names.toString();
	}

	private TextView createTextView(float sizeSp, int color) {
		TextView textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		textView.setTextColor(color);
		return textView;
	}

	private static void setTextOrHide(TextView textView, String text) {
		if (StringUtils.isBlank(text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
	}
}
