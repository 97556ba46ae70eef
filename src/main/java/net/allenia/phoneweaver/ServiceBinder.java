/*
 * Binder holding a reference to PhWeaverService for clients in this package.
 */
package net.allenia.phoneweaver;

import android.os.Binder;

public class ServiceBinder extends Binder {

	final PhWeaverService service;
	
	public ServiceBinder(PhWeaverService service) {
		this.service = service;
	}

}
