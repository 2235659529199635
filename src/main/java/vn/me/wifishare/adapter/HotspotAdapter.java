/*
 * Backs a list of scanned Wi-Fi hotspots. setScanResult copies results in, and
 * notifyDataSetChanged refreshes each hotspot's state against the context, re-sorts, then redraws.
 * getView binds each row through a reusable HotspotViewHolder. The most recently constructed
 * adapter and its context sit in static fields, so the static helpers getData and removeAll act on
 * that adapter and return null or do nothing before any adapter exists. Each holder records the
 * hotspot it shows and registers itself on that hotspot, so code holding a hotspot can reach its
 * row and rebind it without redrawing the whole list.
 */
package vn.me.wifishare.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.LevelListDrawable;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vn.me.wifishare.R;
import vn.me.wifishare.constant.SecurityMode;
import vn.me.wifishare.model.WifiScanResult;
import vn.me.wifishare.ui.ProgressWheel;
import vn.me.wifishare.util.StringUtils;
import vn.me.wifishare.util.WifiUtil;

public class HotspotAdapter extends BaseAdapter
{
    /**
     * Set by every constructor call, so it always refers to the most recently created adapter;
     * getInstance, getData and removeAll read it.
     */
    private static HotspotAdapter instance;
    /**
     * Static, so each new adapter replaces it for all instances; holders use it for strings,
     * colors and the layout inflater.
     */
    private static Context context;
    /**
     * Null after setScanResult(null); every reader checks for null and treats it as an empty list.
     */
    private List<WifiScanResult> hotspots;

    public static HotspotAdapter getInstance()
    {
        return instance;
    }

    /**
     * Copies the results into the adapter's own list rather than keeping the caller's, so later
     * changes to the caller's list do not reach the adapter; null sets the list to null. It does
     * not redraw, so call notifyDataSetChanged afterwards.
     */
    public void setScanResult(List<WifiScanResult> results)
    {
        if (results == null)
        {
            hotspots = null;
        }
        else
        {
            // Recreated here because an earlier null result leaves the field null.
            if (hotspots == null)
                hotspots = new ArrayList<WifiScanResult>();

            hotspots.clear();
            hotspots.addAll(results);
        }
    }

    /**
     * Refreshes every hotspot's state first, then sorts the list in place by WifiScanResult's
     * natural order. Positions can therefore change on each call, and recycled rows may be rebound
     * to different hotspots when the base call redraws.
     */
    @Override
    public void notifyDataSetChanged()
    {
        if (hotspots != null)
        {
            for (WifiScanResult hotspot : hotspots)
            {
                hotspot.refreshWifiState(context);
            }

            Collections.sort(hotspots);
        }

        super.notifyDataSetChanged();
    }

    /**
     * Returns the live list of the latest adapter, not a copy, so callers see later sorts and
     * clears; null when no adapter exists or after setScanResult(null).
     */
    public static List<WifiScanResult> getData()
    {
        if (instance == null)
            return null;
        else
            return instance.hotspots;
    }

    /**
     * Empties the current adapter's list and redraws it; does nothing before the first adapter is
     * created.
     */
    public static void removeAll()
    {
        if (instance == null)
            return;

        if (instance.hotspots != null)
            instance.hotspots.clear();

        instance.notifyDataSetChanged();
    }

    /**
     * Caches one row's views and tracks which hotspot that row shows; it stores itself as the
     * row's tag so getView can recover it when the row is recycled.
     */
    public class HotspotViewHolder
    {
        public TextView tvSSID;
        public ImageView ivPassword;
        public TextView tvFreeInternet;
        public ImageView ivLock;
        public Button btnRight;
        ProgressWheel waitingProgress;
        /**
         * The hotspot this row shows now; null until the first bindHolder(hotspot).
         */
        private WifiScanResult binding;

        public HotspotViewHolder(View itemView)
        {
            tvSSID = (TextView) itemView.findViewById(R.id.hotspot_tvSSID);
            ivPassword = (ImageView) itemView.findViewById(R.id.hotspot_ivPassword);
            tvFreeInternet = (TextView) itemView.findViewById(R.id.hotspot_tvFreeInternet);
            ivLock = (ImageView) itemView.findViewById(R.id.hotspot_ivLock);
            btnRight = (Button) itemView.findViewById(R.id.hotspot_btnRight);
            waitingProgress = (ProgressWheel) itemView.findViewById(R.id.wattingProgressBar);
            // The rim color is set once when the row is created, not on each bind.
            waitingProgress.setRimColor(Color.LTGRAY);
            itemView.setTag(this);
        }

        /**
         * Redraws the row from its current hotspot, for example after that hotspot's state
         * changes; does nothing on a row that was never bound.
         */
        public void bindHolder()
        {
            if (binding != null)
            {
                bindHolder(binding);
            }
        }

        public void bindHolder(WifiScanResult hotspot)
        {
            // Detaches the previous hotspot so it no longer points at a row that now shows another
            // hotspot; after a re-sort it may already point at another row, which it keeps.
            if (binding != null && binding.getViewHolder() == this)
            {
                binding.setViewHolder(null);
            }

            binding = hotspot;
            // Registers this row on the new hotspot so it can be reached through the hotspot
            // later.
            hotspot.setViewHolder(this);

            tvSSID.setText(hotspot.getSSID());

            bindWifiLevel(hotspot);

            // Only OPEN, WEP, PSK and EAP are handled. Any other mode leaves the password, lock
            // and text views as the previous bind left them, which matters because rows are
            // reused.
            int securityMode = WifiUtil.getSecurityMode(hotspot.getCapabilities());

            // OPEN: no password, WEP and PSK: password protected, EAP: needs login
            switch (securityMode)
            {
                case SecurityMode.OPEN:

                    ivPassword.setVisibility(View.GONE);
                    ivLock.setVisibility(View.GONE);
                    tvFreeInternet.setVisibility(View.VISIBLE);
                    tvFreeInternet.setText(context.getString(R.string.no_password));
                    break;

                case SecurityMode.WEP:
                case SecurityMode.PSK:

                    tvFreeInternet.setVisibility(View.GONE);
                    ivPassword.setVisibility(View.VISIBLE);
                    ivLock.setVisibility(View.VISIBLE);

                    // A saved network for this BSSID swaps in the filled password icon and the
                    // unlocked lock.
                    if (HotspotAdapter.this.isHavePassword(hotspot))
                    {
                        ivPassword.setImageResource(R.drawable.hotspot_list_password_08);
                        ivLock.setImageResource(R.drawable.hotspot_list_icon_unlocked);
                    }
                    else
                    {
                        ivPassword.setImageResource(R.drawable.hotspot_list_password_00);
                        ivLock.setImageResource(R.drawable.hotspot_list_icon_locked);
                    }
                    break;

                // Unlike WEP and PSK, EAP without a saved network shows the login text in place of
                // the password icon.
                case SecurityMode.EAP:

                    ivLock.setVisibility(View.VISIBLE);

                    if (HotspotAdapter.this.isHavePassword(hotspot))
                    {
                        tvFreeInternet.setVisibility(View.GONE);
                        ivPassword.setVisibility(View.VISIBLE);
                        ivPassword.setImageResource(R.drawable.hotspot_list_password_08);
                        ivLock.setImageResource(R.drawable.hotspot_list_icon_unlocked);
                    }
                    else
                    {
                        tvFreeInternet.setVisibility(View.VISIBLE);
                        ivPassword.setVisibility(View.GONE);
                        tvFreeInternet.setText(context.getString(R.string.need_login));
                        ivLock.setImageResource(R.drawable.hotspot_list_icon_locked);
                    }
                    break;
            }

            // Runs after the security switch, so STATE_CONNECTING with a non-blank message overrides
            // the text shown there. The states use both setBackgroundColor and
            // setBackgroundResource, so each case sets its own background rather than relying on
            // the previous one.
            switch (hotspot.getState())
            {
                case WifiScanResult.STATE_CONNECTED:
                    btnRight.setBackgroundColor(context.getResources().getColor(R.color.green_dialog_button_normal));
                    btnRight.setText(context.getString(R.string.connected));
                    setWaitingState(false);
                    break;
                case WifiScanResult.STATE_SHAREABLE:
                    btnRight.setBackgroundResource(R.drawable.blue_button_selector);
                    btnRight.setText(context.getString(R.string.share));
                    setWaitingState(false);
                    break;
                case WifiScanResult.STATE_SHARING:
                    btnRight.setBackgroundResource(R.drawable.blue_button_selector);
                    btnRight.setText(context.getString(R.string.sharing));
                    setWaitingState(true);
                    break;
                case WifiScanResult.STATE_CONNECTING:
                    btnRight.setBackgroundColor(context.getResources().getColor(R.color.orange_normal));
                    btnRight.setText(null);

                    if (!StringUtils.isBlank(hotspot.getStateMessage()))
                    {
                        tvFreeInternet.setText(hotspot.getStateMessage());
                        tvFreeInternet.setVisibility(View.VISIBLE);
                        ivPassword.setVisibility(View.GONE);
                    }
                    setWaitingState(true);
                    break;
                case WifiScanResult.STATE_CONNECTABLE:
                    btnRight.setBackgroundResource(R.drawable.orange_button_selector);
                    btnRight.setText(context.getString(R.string.connect));
                    setWaitingState(false);
                    break;
                case WifiScanResult.STATE_LOGIN_REQUIRE:
                    btnRight.setBackgroundResource(R.drawable.blue_button_selector);
                    btnRight.setText(context.getString(R.string.login));
                    setWaitingState(false);
                    break;
                case WifiScanResult.STATE_AUTHEN_REQUIRE:
                    btnRight.setBackgroundResource(R.drawable.gray_button_selector);
                    btnRight.setText(context.getString(R.string.enter_password));
                    setWaitingState(false);
                    break;
            }
        }

        /**
         * Maps the RSSI to one of four levels, 0 to 3, and applies it to the left compound
         * drawable of the SSID text. Any failure, such as a missing left drawable or one that is
         * not a LevelListDrawable, is swallowed and leaves the level unchanged.
         */
        private void bindWifiLevel(WifiScanResult hotspot)
        {
            try
            {
                LevelListDrawable levelDrawable = (LevelListDrawable) tvSSID.getCompoundDrawables()[0];

                int level = WifiManager.calculateSignalLevel(hotspot.getData().level, 4);

                levelDrawable.setLevel(level);
            }
            catch (Throwable e)
            {
            }
        }

        /**
         * Shows the progress wheel for the sharing and connecting states and hides it for the
         * others.
         */
        public void setWaitingState(boolean isActive)
        {
            waitingProgress.setVisibility(isActive ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Makes this adapter the one that the static accessors use from now on.
     */
    public HotspotAdapter(Context context)
    {
        instance = this;
        this.context = context;
        hotspots = new ArrayList<WifiScanResult>();
    }

    @Override
    public int getCount()
    {
        return hotspots != null ? hotspots.size() : 0;
    }

    /**
     * Returns null when the list is null; an index outside the list throws from List.get.
     */
    @Override
    public Object getItem(int index)
    {
        return hotspots != null ? hotspots.get(index) : null;
    }

    @Override
    public long getItemId(int index)
    {
        // Ids are positions, so an id does not follow a hotspot when a sort moves it.
        return index;
    }

    /**
     * Inflates a row only when no recycled view is given. A recycled view's tag holds the holder
     * set in the HotspotViewHolder constructor, and bindHolder rebinds that holder to the hotspot
     * now at this index.
     */
    @Override
    public View getView(int index, View itemView, ViewGroup parent)
    {
        WifiScanResult hotspot = (WifiScanResult) getItem(index);

        HotspotViewHolder holder;

        if (itemView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.hotspot_scan_list_item, parent, false);
            holder = new HotspotViewHolder(itemView);
        }
        else
        {
            holder = (HotspotViewHolder) itemView.getTag();
        }

        holder.bindHolder(hotspot);

        return itemView;
    }

    /**
     * Treats a hotspot as having a password when WifiUtil reports its BSSID as a saved network.
     */
    private boolean isHavePassword(WifiScanResult hotspot)
    {
        return WifiUtil.isSavedWifi(context, hotspot.getBSSID());
    }

    /**
     * Linear search comparing BSSIDs case-insensitively. Returns the first match in the current
     * sort order, or null when nothing matches or the list is null.
     */
    public WifiScanResult findHotspotByMac(String bssid)
    {
        if (hotspots != null)
        {
            for (WifiScanResult hotspot : hotspots)
            {
                if (StringUtils.equalsIgnoreCase(hotspot.getBSSID(), bssid))
                    return hotspot;
            }
        }

        return null;
    }

}
