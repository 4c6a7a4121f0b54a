/*
 * Feeds a spinner from two parallel string arrays. The closed view shows the short name at a
 * position, and the drop-down shows the full name at the same position, or the short name when
 * there is no full one. Both views go through bind, which reuses a recycled TextView or inflates
 * the given layout.
 */
package net.jalrenex.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.jalrenex.R;

/**
 * Spinner adapter over two parallel arrays: items[0] holds the short names, shown in the closed
 * spinner, and items[1] the full names, shown in the drop-down. Position i is items[0][i] and
 * items[1][i]; nothing is sorted or filtered. A null array counts as empty.
 */
public class CustomAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final String[] names;
	private final String[] fullNames;

	public CustomAdapter(Context context, String[][] items) {
		this.inflater = LayoutInflater.from(context);
		// items must have at least two entries, either of which may be null; when the second is
		// null, the drop-down reuses the short names.
		this.names = items[0] != null ? items[0] : new String[0];
		this.fullNames = items[1] != null ? items[1] : names;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(R.layout.bible_simple_spinner_item, names[position], convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Example: with items {{"A","B"},{"Alpha"}}, position 0 shows "Alpha", and position 1,
		// past the end of fullNames, shows "B".
		String text = position < fullNames.length ? fullNames[position] : names[position];
		return bind(android.R.layout.simple_spinner_dropdown_item, text, convertView, parent);
	}

	private View bind(int layout, String text, View convertView, ViewGroup parent) {
		// convertView is reused without checking which layout it came from, so both layouts' roots
		// must be TextViews for this cast.
		TextView tv = (TextView) (convertView != null ? convertView : inflater.inflate(layout, parent, false));
		tv.setText(text);
		return tv;
	}
}
