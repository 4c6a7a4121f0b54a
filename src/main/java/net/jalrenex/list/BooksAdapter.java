/*
 * Adapts a list of books to grid cells: one TextView per book, showing its short title on the
 * book's own colour. A recycled cell is fully rebound on every call, and the item id is the book
 * id rather than the position.
 */
package net.jalrenex.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.jalrenex.R;
import net.jalrenex.books.Book;

/**
 * Book cells for the chooser grid. The item id is the book id (ChooseFragment reads it on click).
 * Each cell shows the short title on the book's colour ("#RRGGBB" from BOOK_PROP.json).
 */
public class BooksAdapter extends BaseAdapter {
	private Context context;
	private List<Book> books;

	public BooksAdapter(Context context, List<Book> books) {
		this.context = context;
		this.books = books;
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The book's Integer id, widened to long.
		return books.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cell layout's root must be a TextView, both for this cast and for recycling.
		TextView v = (TextView) convertView;
		if (v == null) {
			v = (TextView) LayoutInflater.from(context).inflate(R.layout.biblia_grid_item, parent, false);
		}
		Book book = books.get(position);
		v.setText(book.getShortTitle());

		// A book without a colour keeps the cell's default look; recycled cells are reset too.
		if (book.getColor() != null) {
			// Color.parseColor throws IllegalArgumentException for a string it cannot read.
			int color = Color.parseColor(book.getColor());
			v.setBackgroundColor(color);
			// Light colours get dark text, dark ones white, so the title stays readable.
			int luma = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
			// Example: #FFD700 gives (255*299 + 215*587 + 0*114)/1000 = 202, which is above 150,
			// so the text is black; #003366 gives (0 + 51*587 + 102*114)/1000 = 41, so it is
			// white.
			v.setTextColor(luma > 150 ? Color.BLACK : Color.WHITE);
		} else {
			v.setBackgroundResource(R.color.bar_bg);
			v.setTextColor(Color.BLACK);
		}
		return v;
	}
}
