/*
 * Shows a list of games, each row with an image, a name and an icon that depends on whether the
 * game's app is already present. A view holder is stored as the row tag so rows can be reused.
 */
package vn.me.wifishare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import vn.me.wifishare.R;
import vn.me.wifishare.model.GameInfo;

public class MoreGameAdapter extends BaseAdapter{

	/**
	 * Kept as given, not copied, so changes the caller makes appear after notifyDataSetChanged.
	 */
	private ArrayList<GameInfo> listItems;
	private LayoutInflater inflater;
	private Context mContext;
	
	public MoreGameAdapter(Context context, ArrayList<GameInfo> items){
		mContext = context;
		listItems = items;
		inflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(null == convertView){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.more_game_item, parent, false);
			holder.imgGame = (ImageView) convertView.findViewById(R.id.list_item_image);
			holder.descGame = (TextView) convertView.findViewById(R.id.list_item_txt);
			holder.imgDownload = (ImageView) convertView.findViewById(R.id.list_item_image_download);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.imgGame.setImageBitmap(listItems.get(position).getBitmap());
		holder.descGame.setText(listItems.get(position).getName());
		// Games whose app exists get the play icon and the others get the download icon; the icon
		// is set as the background, not as the image source.
		if(listItems.get(position).isExistApp()){
			holder.imgDownload.setBackgroundResource(R.drawable.ico_wifi_play_01);
		}else{
			holder.imgDownload.setBackgroundResource(R.drawable.ico_wifi_dow_01);
		}
		
		return convertView;
	}
	
	@Override
	public GameInfo getItem(int position){
		return listItems.get(position);
	}
	
	/**
	 * Caches the three child views so findViewById runs only when a row is inflated.
	 */
	static class ViewHolder {
		ImageView imgGame;
		TextView descGame;
		ImageView imgDownload;
	}

}
