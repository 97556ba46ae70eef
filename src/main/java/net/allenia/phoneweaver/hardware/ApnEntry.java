/*
 * An immutable carrier row (id, apn, type) that MmsApnManager reads and writes back.
 */
package net.allenia.phoneweaver.hardware;

public final class ApnEntry {
	
	final long id;
	final String apn;
	final String type;
	
	public ApnEntry(long id, String apn, String type)
	{
	    this.id = id;
	    this.apn = apn;
	    this.type = type;
	}
}
