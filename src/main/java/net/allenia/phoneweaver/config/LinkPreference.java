/*
 * Adds no behavior to the base Android Preference.
 */
package net.allenia.phoneweaver.config;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class LinkPreference extends Preference {

    /**
     * Android calls this constructor when inflating the preference from XML.
     */
    public LinkPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
