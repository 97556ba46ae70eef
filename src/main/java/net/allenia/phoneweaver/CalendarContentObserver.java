/*
 * When a content change is reported, logs it and asks the service to send an agenda refresh with
 * the application context, whatever the selfChange value is.
 */
package net.allenia.phoneweaver;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

class CalendarContentObserver extends ContentObserver {

	final PhWeaverService service;
	
	public CalendarContentObserver(PhWeaverService service, Handler h) {
		super(h);
		this.service = service;
	}

	@Override
	public void onChange(boolean selfChange) {
		Log.d("PhoneWeaver","CalendarContentObserver.onChange( " + selfChange + ")");
		service.sendAgendaRefresh(service.getApplicationContext());
	}     

}
