package uk.co.galdanor.alertme.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.dao.IAbstractEntity;

/**
 * Spinner adapter over entities, showing each one's name. The list is kept by reference, so
 * callers refill it and call notifyDataSetChanged. A resource of 0 means the abstract_item row.
 */
public class AbstractAdapter extends ArrayAdapter<IAbstractEntity> {

	public AbstractAdapter(Context context, int resource, List<IAbstractEntity> objects) {
		super(context, resource != 0 ? resource : R.layout.abstract_item, objects);
		setDropDownViewResource(R.layout.abstract_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getName());
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setText(getItem(position).getName());
		return view;
	}
}
