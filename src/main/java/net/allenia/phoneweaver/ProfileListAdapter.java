/*
 * Builds each row of the profile list, reusing a recycled row view when one is given. For each
 * position it loads the profile into the shared weaver.profile field. It then fills in the name, a
 * subtitle naming the profile type, the icon, and a selection mark: a padlock or a check for the
 * running profile, blank for the others. The running profile's subtitle gains the remaining timer
 * when profile_timed is set, and other profiles gain their start time if they have one. Any
 * exception is logged as ERROR 101, and the row is returned as far as it was filled.
 */
package net.allenia.phoneweaver;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.allenia.icons.IconLoader;
import net.allenia.store.phoneweaver.R;

class ProfileListAdapter extends ArrayAdapter {

	public ProfileListAdapter(PhoneWeaver weaver, Context context) {
		super(context, R.layout.list_item);
		this.weaver = weaver;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		
		// A recycled convertView is reused as it is, and its child views are looked up again on
		// each call.
		View row = (convertView == null ? weaver.getLayoutInflater().inflate(R.layout.list_item, parent, false) : convertView);
	
		TextView label = (TextView)row.findViewById(R.id.label1);
		TextView subLabel = (TextView)row.findViewById(R.id.label2);
		ImageView icon = (ImageView)row.findViewById(R.id.icon);
		ImageView selectionMark = (ImageView)row.findViewById(R.id.prof_sel);
		
		try{
			
			// The profile is kept in weaver.profile rather than a local variable, so the catch
			// block can report its name and icon.
			weaver.profile=weaver.profileManager.getProfile(position, weaver.runningProfile);
			
			label.setText(weaver.profile.getName());
			
			// A type outside 0 to 4 leaves the type label empty, and any timer or start time is
			// still appended after it.
			String extra = "";
			
			// profile type: 0 manual, 1 time, 2 location, 3 agenda, 4 power
			switch(weaver.profile.getType()){
			case 0:
				extra = weaver.profile.hasStartTime() ? weaver.getString(R.string.manual_with_time) : weaver.getString(R.string.manual);
				break;
			case 1:
				extra = weaver.getString(R.string.Time);
				break;			
			case 2:
				extra = weaver.getString(R.string.Location);
				break;
			case 3:
				extra = weaver.getString(R.string.Agenda);
				break;
			case 4:
				extra = weaver.getString(R.string.power);
				break;
			}
			
			Drawable d = IconLoader.loadDrawable(weaver, weaver.profile.getIcon());
			icon.setImageDrawable(d);
			
			if(weaver.profile.getId()==weaver.runningProfile){ 
				
				if(weaver.prefs.getBoolean("profile_timed", false)){
					int timerMinutes = weaver.profileManager.getTimerMinutes();
					// Two spaces separate the type label from the time, for example the label
					// followed by the formatted remaining minutes.
					extra += "  "+weaver.profileManager.formatMinutes(timerMinutes);
				}
				
				if(weaver.profileLocked){
					selectionMark.setImageResource(R.drawable.padlock);
	    		}else{
	    			selectionMark.setImageResource(R.drawable.check_selected);
	    		}
			}else{
				if(weaver.profile.hasStartTime()){
					extra += "  "+weaver.profileManager.formatTime(weaver.profile.getStartHour(),weaver.profile.getStartMinute());
				}
				selectionMark.setImageResource(R.drawable.blank);
			}
	    	
	    	subLabel.setText(extra);
			
		}catch(Exception e){
			// msg always carries the running profile id, and adds the name and icon only when a
			// profile was loaded.
			String msg= "";
			if(weaver.profile == null){
				msg="Null profile ID :"+Integer.toString(weaver.runningProfile);
			}
			else
				msg="Profile ID :"+Integer.toString(weaver.runningProfile)
				+"Profile name :" +weaver.profile.getName()
				+"Profile icon :" +Integer.toString(weaver.profile.getIcon());
			
			weaver.logger.log("ERROR 101:"+e.getMessage()+msg);
		}
		
		return(row);
	}

	final PhoneWeaver weaver;
	
}
