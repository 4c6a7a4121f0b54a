/*
 * Shows a grid of menu entries, each an icon plus a caption taken from two parallel arrays at the
 * same position. getView reuses a recycled cell or inflates a new one, fills in the icon and text,
 * and then picks the caption size from a screen-size flag. getCount follows the text array only,
 * so the image array must hold at least as many entries.
 */
package net.jalrenex.list;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.util.FontUtil;
import net.jalrenex.util.ScreenUtil;

public class MenuGridAdapter extends BaseAdapter {
	/**
	 * Must be an Activity, because getView casts it to one for the screen-size check.
	 */
	private Context context;
	private String[] itemsText;
	private TypedArray itemsImage;
	
	public MenuGridAdapter(Context context, String[] itemsText, TypedArray itemsImage) {
		this.context = context;
		this.itemsText = itemsText;
		this.itemsImage = itemsImage;		
	}
	
	@Override
	public int getCount() {
		return itemsText.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.menu_grid_item, null);
        }
        
        ImageView menuItemImage = (ImageView) v.findViewById(R.id.MenuItemImage);
        // A missing resource at this index yields -1, which is passed on unchanged as the
        // background id.
        menuItemImage.setBackgroundResource(itemsImage.getResourceId(position, -1));
        
        TextView menuItemText = (TextView) v.findViewById(R.id.MenuItemText);
        menuItemText.setText(itemsText[position]);
        
		// This call is made before the flag below is read, on every bind.
		ScreenUtil.getScreenSize((Activity)context);
		if (Constants.IS_XLARGE_SCREEN) {
			// A plain TextView.setTextSize value is in scaled pixels, so large screens get 16sp
			// and others get 12sp.
			menuItemText.setTextSize(16);
		} else {
			menuItemText.setTextSize(12);
		}
		
		menuItemText.setTextColor(0xFF5B4C44);
		FontUtil.setSansFont(context, true, menuItemText);
		return v;
	}
}
