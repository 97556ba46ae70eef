/*
 * Adds no behavior to Preference; it only has the two-argument constructor that XML inflation
 * needs.
 */
package net.allenia.phoneweaver.config.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class LinkPreference extends Preference 
{
      
   public LinkPreference(Context ctx, AttributeSet attrs)
   {
      super(ctx, attrs);
   }

}
