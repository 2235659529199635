/*
 * Shows a platform dialog that lists map markers by title and reports the one the user taps. The
 * constructor builds a ListView backed by MarkerAdapter over the given list. Tapping a row passes
 * that marker to the optional OnMarkerSelected listener and dismisses the dialog.
 */
package vn.me.wifishare.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.Marker;

import java.util.List;

import vn.me.wifishare.R;

public class MarkerSelectFragmentDialog extends Dialog implements AdapterView.OnItemClickListener {
	private ListView list;
    private MarkerAdapter adapter;
    /**
     * Assigned by the MarkerAdapter constructor, which writes to this outer field; getView
     * inflates rows with it.
     */
    private LayoutInflater inflater;
    private OnMarkerSelected listener;

    public MarkerSelectFragmentDialog(Context context, List<Marker> markers) {
        super(context);
        setTitle(R.string.select_wifi);
        onCreateView(context, markers);
    }

    private void onCreateView(Context context, List<Marker> markers) {
        list = new ListView(context);
        list.setCacheColorHint(Color.TRANSPARENT);
        // The adapter is built with the dialog's own context rather than the constructor argument.
        adapter = new MarkerAdapter(getContext());
        adapter.setData(markers);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        setContentView(list);
    }
    
    public void setListener(OnMarkerSelected listener) {
		this.listener = listener;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads through the parent's adapter, which is this dialog's MarkerAdapter, so the
        // position maps straight into the marker list.
        Marker item = (Marker) parent.getAdapter().getItem(position);
        if (listener != null)
			listener.onMarkerSelected(item);
        // The dialog is dismissed whether or not a listener was set.
        this.dismiss();
    }

    public class MarkerAdapter extends BaseAdapter {
        private List<Marker> data;

        public MarkerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setData(List<Marker> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so no rows are shown before setData is called.
            return (this.data == null) ? 0 : this.data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable if the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. New rows use the platform single-line layout, whose root
            // is a TextView, which the cast below relies on.
            if (convertView == null)
                convertView = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);

            Marker item = (Marker) getItem(position);
            ((TextView) convertView).setText(item.getTitle());

            return convertView;
        }

    }
    
    /**
     * Receives the marker for the tapped row before the dialog is dismissed.
     */
    public interface OnMarkerSelected {
    	void onMarkerSelected(Marker selectedWifi);
    }
}
