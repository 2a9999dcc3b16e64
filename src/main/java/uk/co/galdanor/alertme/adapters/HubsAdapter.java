/*
 * Shows a list of hubs followed by one logout row, for a menu that switches between hubs. setData
 * copies the names into an array one slot longer, with the logout label in that last slot, and
 * keeps the id array as given. getView labels each hub row with a "switch to" string. When the
 * current user is not primary, row 0 is shown as the user's own hub.
 */
package uk.co.galdanor.alertme.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;

public class HubsAdapter extends BaseAdapter {

	private String[] hubNames;
	private long[] hubIds;
	private boolean primary;
	private Context context;

	public HubsAdapter(Context context) {
		this.context = context;
	}

	public void setData(String[] hubNames, long[] ids) {
		// The extra slot makes getCount equal to the hub count plus one. This is what lets
		// isLogoutItem treat the last index as the logout row.
		this.hubNames = new String[hubNames.length + 1];
		this.hubNames[hubNames.length] = context.getString(R.string.android_menu_logout);
		this.hubIds = ids;
		primary = AlertMeApplication.getApplication(context).getUserManager().isPrimary();

		for (int i = 0; i < hubNames.length; i++) {
			this.hubNames[i] = hubNames[i];
		}
		notifyDataSetChanged();
	}

	public boolean isLogoutItem(int position) {
		return position == getCount()-1;
	}

	public boolean isMain(int position) {
		return position == 0 && !primary;
	}

	@Override
	public int getCount() {
		return hubNames == null ? 0 : hubNames.length;
	}

	@Override
	public Object getItem(int position) {
		return hubNames[position];
	}

	@Override
	public long getItemId(int position) {
		// The ids cover only the hubs. For three hubs, the logout row at position 3 fails the
		// length check and gets -1.
		return hubIds != null && hubIds.length > position ? hubIds[position] : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.account_list_item, parent, false);
		}

		TextView nameField = (TextView) convertView;

		String hubName = (String) getItem(position);
		// A hub name that is the literal text "null" is shown as the user's first name instead.
		if(hubName.equals("null")){
			hubName = AlertMeApplication.getApplication(context).getUserManager().getuserFirstName();
		}
		String name;
		if (isMain(position)) {
			name = context.getString(R.string.switch_to_my_hub);
		} else {
			name = String.format(context.getString(R.string.switch_to_hub), hubName);
		}
		// The logout row keeps its plain label. Every other row shows the formatted switch text.
		if(!isLogoutItem(position)){
			hubName = name;
		}
		nameField.setText(hubName);
		return convertView;
	}
}
