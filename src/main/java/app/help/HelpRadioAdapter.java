/*
 * Backs a list of labelled radio buttons that act as one single-choice group, and exposes the
 * chosen item's code through the static selectedId. A checked row looks its label up in
 * AppHelper.helpSupportCodes; 0 stands for no selection.
 */
package app.help;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;

import app.util.AppHelper;

public class HelpRadioAdapter extends BaseAdapter {

	private ArrayList<String> labels;
	private RadioButton selectedRadioButton;
	/**
	 * Static, so one value is shared by every adapter instance until resetSelection sets it back
	 * to 0.
	 */
	private static int selectedId = 0;

	public HelpRadioAdapter(ArrayList<String> labels) {
		this.labels = labels;
	}

	public static int getSelectedId() {
		return selectedId;
	}

	/**
	 * Called from each row's listener. A check first unchecks the previously tracked button, which
	 * can fire that button's listener with false and reset selectedId to 0, so the code lookup has
	 * to come last.
	 */
	private void onRadioChecked(int version, CompoundButton btn, boolean isChecked) {
		selectedId = 0;
		if (selectedRadioButton == null) {
			selectedRadioButton = (RadioButton) btn;
		}
		if (isChecked) {
			selectedRadioButton.setChecked(false);
			selectedRadioButton = (RadioButton) btn;
			selectedRadioButton.setChecked(true);
			selectedId=AppHelper.helpSupportCodes.get(labels.get(version));
		}
	}

	public static int resetSelection() {
		selectedId = 0;
		return 0;
	}

	public int getCount() {
		return this.labels.size();
	}

	public Object getItem(int position) {
		return this.labels.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int version, View convertView, ViewGroup parent)
	{
		// Every row is inflated fresh and the tracked button is dropped, so the next check adopts
		// its own button as the tracked one.
		selectedRadioButton = null;
		convertView = LayoutInflater.from(MainActivity.getInstance2()).inflate(R.layout.row_help_and_support, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.radioButton = (RadioButton)convertView.findViewById(R.id.rdbtn_help_support);
		holder.titleView = (TextView)convertView.findViewById(R.id.textview_help_support);
		convertView.setTag(holder);
		holder.titleView.setText((CharSequence)labels.get(version));
		holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				HelpRadioAdapter.this.onRadioChecked(version, button, isChecked);
			}
		});
		return convertView;
	}

	public static class ViewHolder
	{
		public RadioButton radioButton;
		public TextView titleView;
	}
}
