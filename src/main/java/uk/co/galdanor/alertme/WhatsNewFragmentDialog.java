/*
 * Shows a dialog that lists lines from the wn_content string array in a scrolling container,
 * styling each line as a section title or body text. The dialog views are bound to fields in
 * onCreateDialog and filled in onActivityCreated, which relies on that order. A checkbox holds the
 * never-show preference, saves each change at once, and the close button just dismisses.
 */
package uk.co.galdanor.alertme;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.galdanor.alertme.dal.cache.WhatsNewPrefs;

public class WhatsNewFragmentDialog extends DialogFragment
{
    /**
     * Marker on string array entries that makes a line a title; it is removed before display.
     */
    private static final String PREFIX = "H$";

    private LinearLayout scrollingContainer;
    private TextView heading;
    private CheckBox dontShow;
    private Button close;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        Dialog dialog = new Dialog(getActivity(), R.style.WhatsNewDialogTheme);

        dialog.setContentView(R.layout.whats_new_dialog);
        scrollingContainer = (LinearLayout) dialog.findViewById(R.id.wn_scroller);
        heading = (TextView) dialog.findViewById(R.id.wn_heading);
        dontShow = (CheckBox) dialog.findViewById(R.id.wm_dont_show);
        close = (Button) dialog.findViewById(R.id.wm_close);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        heading.setText(R.string.wn_content);
        String[] content = getActivity().getResources().getStringArray(R.array.wn_content);
        String items[] = content;
        // Lines starting with PREFIX are section titles
        for(String line:items)
        {
            // For example, "H$Cameras" is shown as "Cameras" with the wn_title layout, while a
            // line without the prefix is shown whole with wn_text.
            boolean isTitle=line.startsWith(PREFIX);
            String text=line;
            if(isTitle)
            {
                text=line.substring(PREFIX.length());
            }
            TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(
                (isTitle)?(R.layout.wn_title):(R.layout.wn_text), null);


            tv.setText(text);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each line gets a bottom margin of widget_separator_margin and spans the container's
            // width.
            layoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.widget_separator_margin));
            scrollingContainer.addView(tv, layoutParams);
        }

        // The box is set before its listener is attached, so loading the saved value does not
        // write it back.
        dontShow.setChecked(WhatsNewPrefs.isNeverShow(getActivity()));
        dontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                WhatsNewPrefs.setNeverShow(getActivity(), isChecked);
            }
        });
        scrollingContainer.invalidate();
    }

}
