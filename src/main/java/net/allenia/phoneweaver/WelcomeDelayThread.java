/*
 * Waits five seconds off the UI thread, then starts the welcome activity in a new task; any
 * exception is logged as ERROR 102.
 */
package net.allenia.phoneweaver;

import android.content.Intent;
import android.os.SystemClock;

import net.allenia.phoneweaver.config.WellcomeActivity;

class WelcomeDelayThread extends Thread {
	
	@Override
	public void run() {
	      try{ 
	    	  // SystemClock.sleep does not throw on interrupt, so the full 5000 ms always passes.
	    	  SystemClock.sleep(5000);
	    	  Intent i = new Intent(weaver, WellcomeActivity.class );
	    	  i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	    	  weaver.startActivity(i);
	      }
	      catch (Exception e){
	    	  weaver.logger.log("ERROR 102:"+ e.getMessage());
	      }
	}

	final PhoneWeaver weaver;
	
	WelcomeDelayThread(PhoneWeaver weaver) {
		super();
		this.weaver = weaver;
	}
}
