/*
 * Compound view inflated from the number_picker layout, with + and - buttons around a numeric
 * EditText. A click steps value by one within 10..40 and writes it to the text. A long click sets
 * a flag and starts RepetetiveUpdater, which reposts itself every 50 ms until the touch listener
 * clears the flag on release. Every text change passes through textWatcher, which parses and
 * clamps the text into value and notifies the OnValueChangedListener, so button steps reach the
 * listener through the text as well.
 */
package net.jalrenex.ui;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.jalrenex.R;

/**
 * Plus/minus picker. The buttons and typing keep the value within MINIMUM..MAXIMUM (10..40), and
 * holding a button repeats the step.
 */
public class NumberPicker extends LinearLayout {
	

	/**
	 * At 50 ms per step a held button moves about 20 steps a second, so going from 10 to 40 (30
	 * steps) takes about 1.5 seconds.
	 */
	private final long REPEAT_DELAY = 50; // msec
	private final int MINIMUM = 10;
	private final int MAXIMUM = 40;
	
	/**
	 * Bound to the looper of the constructing thread, so repeated steps run on that thread.
	 */
	private final Handler repeatUpdateHandler = new Handler();
	private boolean autoIncrement = false;
	private boolean autoDecrement = false;
	
	Button increment;
	Button decrement;
	public Integer value;
	public EditText valueText;
	
		
	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.number_picker, this, true);
		increment = (Button) view.findViewById(R.id.increment);
		decrement = (Button) view.findViewById(R.id.decrement);
		valueText = (EditText) view.findViewById(R.id.number_picker_input);
		initIncrementButton();
		initDecrementButton();
		initValueEditText();
	}

	private void initIncrementButton() {
		increment.setTextSize(25f);
		increment.setText("+");
		increment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				increment();
			}
		});
		increment.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				autoIncrement = true;
				// Starts the repeat loop, which runs until the touch listener sees ACTION_UP or
				// ACTION_CANCEL and clears autoIncrement.
				repeatUpdateHandler.post(new RepetetiveUpdater());
				return false;
			}
		});
		increment.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the press, click and long-click handling to the button
				// itself.
				if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						&& autoIncrement ){
					autoIncrement = false;
				}
				return false;
			}
		});
	}
	
	private final TextWatcher textWatcher = new TextWatcher() {						
		public void afterTextChanged(Editable s) { }
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		// Runs on every text change, including those made by increment and decrement and typing
		// without key events (the on-screen keyboard); the typed number, kept within
		// MINIMUM..MAXIMUM, becomes the value passed on. Unparsable text keeps the previous value.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				// For example, typing "55" sets value to 40 and "5" sets it to 10, while the text
				// keeps what was typed. Empty text fails to parse, leaves value unchanged, and the
				// listener still receives the previous value.
				value = Math.max(MINIMUM, Math.min(MAXIMUM, Integer.parseInt(s.toString())));
			} catch(NumberFormatException nfe) {
			}
			if (onValueChangeListener != null) {
				onValueChangeListener.onValueChanged(value);
			}
		}
	};
	
	private void initValueEditText() {
		value = new Integer(MINIMUM);
		valueText.setTextSize(25f);
		valueText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Runs before the EditText applies the key, so it parses the text as it was before
				// this keystroke; the watcher then handles the change itself. Returning false lets
				// the EditText process the key.
				int backupValue = value;
				try {
					value = Math.max(MINIMUM, Math.min(MAXIMUM, Integer.parseInt(((EditText) v).getText().toString())));
				} catch(NumberFormatException nfe) {
					value = backupValue;
				}
				return false;
			}
		});
		valueText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Selecting all on focus makes typing replace the number instead of appending to
				// it.
				if (hasFocus) {
					((EditText) v).selectAll();
				}
			}
		});
		valueText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Set before the watcher is attached, so the initial value does not notify a listener.
		valueText.setText(value.toString());
		valueText.setInputType(InputType.TYPE_CLASS_NUMBER);
		valueText.addTextChangedListener(textWatcher);
	}
	
	private void initDecrementButton() {
		decrement.setTextSize(25f);
		decrement.setText("-");
		decrement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				decrement();
			}
		});
		decrement.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				autoDecrement = true;
				repeatUpdateHandler.post( new RepetetiveUpdater() );
				return false;
			}
		});
		decrement.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrement ){
					autoDecrement = false;
				}
				return false;
			}
		});
	}
	
    /**
     * Each run posts a fresh instance; the chain stops on the first run that finds both flags
     * false. Increment is checked first.
     */
    class RepetetiveUpdater implements Runnable {
		public void run() {
			if( autoIncrement ){
				increment();
				repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
			} else if( autoDecrement ){
				decrement();
				repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
			}
		}	
    }
	
	public void increment() {
		// At 40 nothing changes and no text is set, so the listener is not notified.
		if (value < MAXIMUM) {
			value++;
			// setText triggers textWatcher, which re-parses the text and notifies the listener.
			valueText.setText(value.toString());
		}
	}
	
	public void decrement() {
		if (value > MINIMUM) {
			value--;
			valueText.setText(value.toString());
		}
	}
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Values above MAXIMUM are clamped to 40, and negative values are ignored. Values from 0 to 9
	 * are shown, but the text change sets the value to MINIMUM.
	 */
	public void setValue(int newValue) {
		if (newValue > MAXIMUM) {
			newValue = MAXIMUM;
		}
		if (newValue < 0) {
			return;
		}
		value = newValue;
		valueText.setText(value.toString());
	}
	
	/**
	 * Only stores the field: no clamping, the text stays unchanged and no listener is called. An
	 * Integer argument selects this overload, while an int selects the clamping one above.
	 */
	public void setValue(Integer newValue) {
		value = newValue;
	}
	
	/**
	 * May stay null; the watcher checks before calling it.
	 */
	private OnValueChangedListener onValueChangeListener;
	
	public void setOnValueChangeListener(OnValueChangedListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }
	
	public interface OnValueChangedListener{
        public void onValueChanged(Integer value);
	}

}
