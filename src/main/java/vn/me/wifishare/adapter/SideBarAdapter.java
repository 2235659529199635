/*
 * Backs the side menu: setData supplies the items, and each row's text view gets a click handler
 * chosen by the item's action. On success, the Facebook row's login sends client info, fetches the
 * user's name and avatar for the listener given to setFacebookListener, renames the row and
 * appends a prebuilt share item; logout renames it back and removes that item. The share row posts
 * a feed dialog, logging in first when there is no session. The context is cast to Activity for
 * login, so the adapter needs an Activity context.
 */
package vn.me.wifishare.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;

import java.util.ArrayList;

import vn.me.mesdk.social.facebook.FaceBookUtils;
import vn.me.mesdk.social.facebook.FaceBookUtils.IFaceBookListener;
import vn.me.wifishare.R;
import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.model.FacebookInfo;
import vn.me.wifishare.model.SideBarMenuItem;
import vn.me.wifishare.network.NetworkService;
import vn.me.wifishare.util.DialogUtil;

public class SideBarAdapter extends BaseAdapter
{
    private LayoutInflater inflater;

    /**
     * Replaced, not copied, by setData; the login and logout callbacks add and remove shareItem in
     * whichever list is current.
     */
    private ArrayList<SideBarMenuItem> items;

    private Context context;

    /**
     * Receives the Facebook user info after a login started from the menu; while it is null the
     * fetched results are dropped.
     */
    private IFaceBookListener faceBookListener;

    /**
     * Built once in the constructor, so the same instance is appended on each login and passed to
     * remove on logout.
     */
    private SideBarMenuItem shareItem;

    public void setFacebookListener(IFaceBookListener listener)
    {
        this.faceBookListener = listener;
    }

    /**
     * Keeps the caller's list itself; call notifyDataSetChanged afterwards to redraw.
     */
    public void setData(ArrayList<SideBarMenuItem> list)
    {
        this.items = list;
    }

    public SideBarAdapter(Context context)
    {
        this.context = context;
        this.items = new ArrayList<SideBarMenuItem>();
        inflater = LayoutInflater.from(context);

        shareItem = new SideBarMenuItem();
        shareItem.iconResId = R.drawable.sidebar_ico_share;
        shareItem.title = context.getString(R.string.share_app_wifi);
        shareItem.action = SideBarAction.SHARE;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int index)
    {
        return items.get(index);
    }

    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int index, View itemView, ViewGroup parent)
    {
        SideBarMenuItem item = (SideBarMenuItem) getItem(index);

        MenuItemViewHolder holder;

        if (itemView == null)
        {
            itemView = inflater.inflate(R.layout.menu_list_item, parent, false);

            holder = new MenuItemViewHolder();

            holder.tvItem = (TextView) itemView.findViewById(R.id.menu_item_tvItem);

            itemView.setTag(holder);
        }
        else
        {
            holder = (MenuItemViewHolder) itemView.getTag();

        }

        // Rows are reused, so the icon, text, item reference and click handler are all set on
        // every bind.
        holder.tvItem.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0);
        holder.tvItem.setText(item.title);
        holder.item = item;

        setAction(holder, item);

        return itemView;
    }

    /**
     * The two cases cover both SideBarAction values and each replaces the listener, so a reused
     * row never keeps another row's handler.
     */
    private void setAction(MenuItemViewHolder holder, SideBarMenuItem item)
    {
        switch (item.action)
        {
            case FACEBOOK:
                holder.tvItem.setOnClickListener(onFbClickListener);
                break;
            case SHARE:
                holder.tvItem.setOnClickListener(onShareClickListener);
                break;
        }
    }

    /**
     * The item reference lets the click handlers rename the menu item itself, so the new title
     * survives a later redraw.
     */
    public class MenuItemViewHolder
    {
        public TextView tvItem;
        public SideBarMenuItem item;
    }

    public enum SideBarAction
    {
        FACEBOOK, SHARE
    }

    /**
     * Logs in when there is no Facebook session and logs out otherwise, updating the row title and
     * the share row in the callbacks.
     */
    private OnClickListener onFbClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final MenuItemViewHolder holder = (MenuItemViewHolder) v.getTag();

            if (FaceBookUtils.isLoggedIn() == false)
            {
                FaceBookUtils.login((Activity) SideBarAdapter.this.context, new IFaceBookListener()
                {
                    @Override
                    public void onSucceed(Object obj)
                    {
                        NetworkService.sendClientInfo(SideBarAdapter.this.context, null);
                        getFacebookDataAfterLogin();

                        Toast.makeText(SideBarAdapter.this.context, context.getString(R.string.login_fb_succ), Toast.LENGTH_SHORT).show();
                        // Assigns the new title to the item and shows it at once, so later redraws
                        // keep it.
                        holder.tvItem.setText(holder.item.title = context.getString(R.string.logout_fb));

                        // Appending shareItem and redrawing makes the share row appear as the last
                        // menu row.
                        items.add(shareItem);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFailed(Object obj)
                    {
                        Toast.makeText(SideBarAdapter.this.context, context.getString(R.string.re_login_fb), Toast.LENGTH_SHORT).show();
                    }

                });
            }
            else
            {
                FaceBookUtils.logout(new IFaceBookListener()
                {
                    @Override
                    public void onSucceed(Object obj)
                    {
                        Toast.makeText(SideBarAdapter.this.context, context.getString(R.string.logout_fb_succ), Toast.LENGTH_SHORT).show();
                        holder.tvItem.setText(holder.item.title = context.getString(R.string.login_fb));

                        // Takes shareItem out of the list; the rows change when the adapter next
                        // redraws.
                        items.remove(shareItem);
                    }

                    @Override
                    public void onFailed(Object obj)
                    {
                        Toast.makeText(SideBarAdapter.this.context, context.getString(R.string.logout_fb_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Called straight after starting the login or logout; the login callback, which comes
            // later, refreshes the list itself.
            notifyDataSetChanged();
        }
    };

    /**
     * Shares at once when a session exists; otherwise it logs in and shares from the success
     * callback, or shows a toast if login fails.
     */
    private OnClickListener onShareClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (FaceBookUtils.isLoggedIn())
            {
                shareFacebook();
            }
            else
            {
                FaceBookUtils.login((Activity) context, new IFaceBookListener()
                {
                    @Override
                    public void onSucceed(Object obj)
                    {
                        shareFacebook();
                    }

                    @Override
                    public void onFailed(Object obj)
                    {
                        Toast.makeText(context, context.getString(R.string.login_fb_fail), Toast.LENGTH_SHORT).show();
                    }

                });
            }
        }
    };

    /**
     * Builds a feed dialog on the active session with a fixed name and link. Only a completion
     * with no error shows the success dialog, on the application's current activity, so a cancel
     * or failure shows nothing.
     */
    private void shareFacebook()
    {
        Bundle params = new Bundle();
        params.putString("name", context.getString(R.string.app_wifi_free));
        params.putString("link", "http://app.example/");

        WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(context, Session.getActiveSession(), params)).setOnCompleteListener(new OnCompleteListener()
        {
            @Override
            public void onComplete(Bundle values, FacebookException error)
            {
                if (error == null)
                {
                    DialogUtil.showOkDialog(WifiShareApplication.currentActivity, context.getString(R.string.happy), context.getString(R.string.share_app_wifi_succ), null);
                }
            }
        }).build();

        feedDialog.show();

    }

    /**
     * Fetches the user, then the avatar, and reports them together; a failure of either is handed
     * on to the listener.
     */
    private void getFacebookDataAfterLogin()
    {
        FaceBookUtils.getCurrentLoginFBUserInfo(new IFaceBookListener()
        {
            @Override
            public void onSucceed(Object obj)
            {
                GraphUser user = (GraphUser) obj;
                // Id and name are held in finals so the nested avatar callback can combine them
                // with the bitmap.
                final String facebookID = user.getId();
                final String facebookName = user.getName();

                FaceBookUtils.downloadFacebookAvatar(facebookID, new IFaceBookListener()
                {
                    @Override
                    public void onSucceed(Object obj)
                    {
                        Bitmap facebookAvatar = (Bitmap) obj;

                        // With no listener set, the fetched id, name and avatar are discarded.
                        if (faceBookListener != null)
                        {
                            FacebookInfo info = new FacebookInfo();
                            info.facebookID = facebookID;
                            info.facebookName = facebookName;
                            info.facebookAvatar = facebookAvatar;

                            faceBookListener.onSucceed(info);
                        }
                    }

                    @Override
                    public void onFailed(Object obj)
                    {
                        if (faceBookListener != null)
                            faceBookListener.onFailed(obj);
                    }

                });
            }

            @Override
            public void onFailed(Object obj)
            {
                if (faceBookListener != null)
                    faceBookListener.onFailed(obj);
            }

        });
    }

}
