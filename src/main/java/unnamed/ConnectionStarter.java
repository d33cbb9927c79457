/*
 * Restarts a session's link on its own thread. Every half second it calls closeConnection until
 * the session's flags, thread, connection and streams all show a full shutdown. It then runs the
 * session's runnable on a new thread.
 */
package unnamed;

class ConnectionStarter implements Runnable {
	private final SocketSession owner;

	ConnectionStarter(SocketSession owner) {
		this.owner = owner;
	}

	public void run() {
		// wait until the previous connection has fully shut down
		while (!this.owner.closed || this.owner.thread != null || !this.owner.idle || !this.owner.ready || this.owner.connection != null || this.owner.inputStream != null || this.owner.outputStream != null) {
			try {
				this.owner.closeConnection();
				Thread.sleep(500L);
			} catch (InterruptedException ignored) {
			}
		}

		// closed must be cleared before the thread starts, because the read loop in run exits at
		// once while closed is set.
		this.owner.closed = false;
		this.owner.thread = new Thread(this.owner.runnable);
		this.owner.thread.start();
	}
}
