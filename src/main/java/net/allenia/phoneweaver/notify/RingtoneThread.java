/*
 * Runs RingtonePlayer on its own thread with the notifier's context and swallows any exception.
 */
package net.allenia.phoneweaver.notify;

class RingtoneThread extends Thread {
	
	final Notifier owner;
	
	RingtoneThread(Notifier owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			RingtonePlayer player = new RingtonePlayer(owner.context);
			player.play();
		} catch (Exception e) {
		}
	}
}
