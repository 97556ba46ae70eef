package net.allenia.phoneweaver.notify;

class RingtoneThread extends Thread {
	
	final Notifier owner;
	
	RingtoneThread(Notifier _owner) {
		super();

		this.owner = _owner;
	}

	@Override
	public void run() {
		try {
			RingtonePlayer player = new RingtonePlayer(owner.context);
			player.play();
		} catch (Exception e) {
		}
	};
};
