/*
 * Answers two fixed "get" questions, NAME and FEATURES, with canned string resources and sends no
 * device command.
 */
package com.zenmetix.iris.me3.processors;

import android.content.Context;

import com.zenmetix.iris.R;
import com.zenmetix.iris.me3.CommandDescriptor;
import com.zenmetix.iris.me3.Me3BaseProcessor;
import com.zenmetix.iris.me3.ProcessingResult;
import com.zenmetix.iris.me3.Target;

public class HelpProcessor extends Me3BaseProcessor {

    public static final String WIDGET_ID = "controls";
    public static final String WIDGET_ID_GET = "controls_get";

    public HelpProcessor(Context context) {
        super(context);
    }

    @Override
    public ProcessingResult processGet(CommandDescriptor command, Target target) {
        String responseText = null;
        if ("NAME".equals(command.getAttribute())){
           responseText = context.getString(R.string.me3_just_for_fun_name);
        }

        if ("FEATURES".equals(command.getAttribute())){
            responseText = context.getString(R.string.me3_just_for_fun_features);
        }
        // Any other attribute gives a success result with null text.
        return ProcessingResult.forSuccess(responseText);
    }
}
