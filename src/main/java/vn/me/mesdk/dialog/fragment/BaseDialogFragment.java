/*
 * Screen base class: setExtra stores the bundle and then runs initAfterSetExtras, where subclasses
 * read it. getRootView returns the view that the dialog hosts.
 */
package vn.me.mesdk.dialog.fragment;

import android.os.Bundle;
import android.view.View;

public abstract class BaseDialogFragment implements View.OnClickListener {

	public Bundle extras;
	
	public void setExtra(Bundle extras) {
		this.extras = extras;
		initAfterSetExtras();
	}
	
	protected void initAfterSetExtras() {
		
	}
	
	public abstract View getRootView();
	
	@Override
	public void onClick(View v) {
		
	}

}
