/*
 * Base for dialog bodies: setExtra stores a payload and then calls initAfterSetExtras so
 * subclasses can update their views.
 */
package vn.me.wifishare.ui;

import android.view.View;
import android.view.View.OnClickListener;

public abstract class BaseDialogFragment implements OnClickListener {
	public Object extras;
	
	public void setExtra(Object extras) {
		this.extras = extras;
		this.initAfterSetExtras();
	}
	
	protected void initAfterSetExtras() { }
	
	public abstract View getRootView();
	
	@Override
	public void onClick(View v) { }
}
