/*
 * Runs one socket link to url. run opens the connection, sends the handshake when its flag is set
 * and starts a SessionWorker thread. It then loops, reading length-prefixed frames and passing
 * each body to the callback, until closed is set. queuePacket builds outgoing frames and puts them
 * on sendQueue, while send writes bytes straight to the output stream. closeConnection sets
 * closed, wakes the queue and drops the streams, connection and thread, and ConnectionStarter
 * polls those fields before it starts a new run. readOffset is static, so one header cursor is
 * shared by all instances.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class SocketSession extends NetworkClient {
	public byte[] packet;
	Runnable runnable;
	SocketConnection connection;
	InputStream inputStream;
	OutputStream outputStream;
	private static int instanceCount = 0;
	private static int readOffset = 0;
	private int frameLength;
	private long totalBytes;
	private long bytesSent;
	/**
	 * Set false while run's read loop is active and true when the loop ends; ConnectionStarter
	 * waits for it to be true.
	 */
	boolean idle;
	final Vector sendQueue;
	/**
	 * Set by closeConnection and reconnect, and cleared only by ConnectionStarter. The read loop
	 * in run stops once it is true.
	 */
	boolean closed;
	boolean ready;

	public SocketSession(String url) {
		this.frameLength = 0;
		this.totalBytes = 0L;
		this.bytesSent = 0L;
		this.sendQueue = new Vector();
		this.connection = null;
		this.outputStream = null;
		this.inputStream = null;
		this.closed = true;
		this.idle = true;
		this.ready = true;
		this.runnable = null;
		// The session is its own runnable, so ConnectionStarter runs this object's run on the new
		// thread.
		this.runnable = this;
	}

	/**
	 * Hands the restart to a ConnectionStarter thread, which waits until the old link is fully
	 * torn down before it runs again.
	 */
	public void reconnect() {
		this.closed = true;
		this.startWatcher();
	}

	public void clearQueue() {
		synchronized (this) {
			this.sendQueue.removeAllElements();
		}
	}

	public synchronized void shutdown() {
		this.closeConnection();
	}

	public void stop() {
		this.closeConnection();
	}

	/**
	 * Does nothing when the link is already closed. Setting closed first stops the read loop, and
	 * the notify wakes a thread waiting on sendQueue. Each stream and the connection is set to
	 * null only if its close succeeds.
	 */
	public void closeConnection() {
		if (!this.closed) {
			synchronized (this) {
				this.closed = true;
			}

			synchronized (this.sendQueue) {
				this.sendQueue.notify();
			}

			if (this.outputStream != null) {
				try {
					this.outputStream.close();
					synchronized (this) {
						this.outputStream = null;
					}
				} catch (Exception ignored) {
				}
			}

			if (this.inputStream != null) {
				try {
					this.inputStream.close();
					synchronized (this) {
						this.inputStream = null;
					}
				} catch (Exception ignored) {
				}
			}

			if (this.connection != null) {
				try {
					this.connection.close();
					synchronized (this) {
						this.connection = null;
					}
				} catch (Exception ignored) {
				}
			}

			// A null thread is one of the conditions ConnectionStarter waits for.
			this.thread = null;
		}
	}

	public void run() {
		try {
			this.connection = (SocketConnection) Connector.open(url);
			// A DELAY of 0 turns off send batching, so small frames go out at once.
			this.connection.setSocketOption(SocketConnection.DELAY, 0);
			this.outputStream = this.connection.openOutputStream();
			this.inputStream = this.connection.openInputStream();
			// The handshake bytes are written once, before any frame is read.
			if (handshakeFlag != 0) {
				this.outputStream.write(handshake);
				this.outputStream.flush();
			}

			this.startReader();
		} catch (IOException e) {
			this.closeConnection();
			if (this.callback != null) {
				this.callback.onStatus("Error opening socket connection to: \'" + url + "\'");
			}

			Dispatcher.showToast("Liên kết mạng dị thường!!" + e.toString(), false);
			return;
		}

		this.idle = false;

		while (!this.closed) {
			try {
				try {
					Thread.sleep(5L);
				} catch (InterruptedException ignored) {
				}

				readOffset = 0;
				byte[] header = new byte[2];
				readFully(this.inputStream, header);
				// readShort reads at the static readOffset, so the cursor is reset to 0 just
				// before the header is parsed.
				readOffset = 0;
				this.frameLength = this.readShort(header);
				// The header counts the whole frame, including itself, so a header of 10 gives an
				// 8-byte body. A header below 2 gives a negative size and falls into the
				// NegativeArraySizeException branch.
				byte[] body = new byte[this.frameLength - 2];
				readFully(this.inputStream, body);
				if (this.callback != null) {
					// Each body gets its own DataInputStream, so the callback cannot read past its
					// frame.
					ByteArrayInputStream byteStream = new ByteArrayInputStream(body);
					DataInputStream dataStream = new DataInputStream(byteStream);
					this.callback.onData(dataStream);
				}
			} catch (IOException e) {
				// An error caused by closeConnection ends the loop quietly.
				if (this.closed) {
					break;
				}
				// the first failure is tolerated once before reporting
				if (Dispatcher.retried == 0) {
					Dispatcher.retried = 1;
				} else {
					// Once Dispatcher.retried is set, a read failure shows a toast and drops the
					// link through lose; the first failure leaves the link open.
					Dispatcher.showToast("Đứt liên kết!!", false);
					this.lose();
				}
			} catch (NegativeArraySizeException e) {
				// A negative frame length means the stream is out of step, so the link is closed
				// without a toast.
				this.closeConnection();
			} catch (NullPointerException e) {
				this.closeConnection();
				if (Dispatcher.retried == 0) {
					Dispatcher.retried = 1;
				} else {
					Dispatcher.showToast("Truyền số liệu lỗi!", false);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				this.closeConnection();
				if (Dispatcher.retried == 0) {
					Dispatcher.retried = 1;
				} else {
					Dispatcher.showToast("Truyền số liệu lỗi!", false);
				}
			} catch (Exception e) {
				this.closeConnection();
				if (Dispatcher.retried == 0) {
					Dispatcher.retried = 1;
				} else {
					Dispatcher.showToast(e.getMessage(), false);
				}
			}
		}

		// Reached once closed is set, which lets ConnectionStarter go ahead.
		this.idle = true;
	}

	// The link is gone: stop reading and tell the callback, unless it was closed on purpose.
	private void lose() {
		// wasOpen must be read before closeConnection sets closed, or the callback would never
		// hear of the loss.
		boolean wasOpen = !this.closed;
		this.closeConnection();
		if (wasOpen && this.callback != null) {
			this.callback.onStatus("Đứt liên kết!!");
		}
	}

	public void queuePacket(byte[] payload) {
		int length = payload.length;
		// frame: 2-byte marker, sequence, length, encoded payload, 4-byte checksum, 2-byte trailer
		this.packet = new byte[5 + length + 4 + 2];
		readOffset = 0;
		System.arraycopy(payload, 0, this.packet, 5, length);
		GraphicsUtil.writeShort(this.packet, 0, (short) -258);
		this.packet[2] = sequence;
		GraphicsUtil.writeShort(this.packet, 3, (short) (length + 2));
		GraphicsUtil.xorBytes(this.packet, 5, length, sequence);
		GraphicsUtil.writeInt(this.packet, 5 + length, GraphicsUtil.crc32(this.packet, 2, 3 + length));
		GraphicsUtil.writeShort(this.packet, 5 + length + 4, (short) -21846);
		// The next queued frame is encoded with the next sequence value.
		++sequence;
		// The frame is added under the sendQueue lock, and notify wakes one thread waiting on that
		// queue.
		synchronized (this.sendQueue) {
			this.sendQueue.addElement(this.packet);
			this.sendQueue.notify();
		}
	}

	public void startReader() {
		SessionWorker worker = new SessionWorker(this);
		(new Thread(worker)).start();
	}

	public void startWatcher() {
		ConnectionStarter starter = new ConnectionStarter(this);
		(new Thread(starter)).start();
	}

	/**
	 * Writes directly rather than through sendQueue. On failure it closes the link and shows bytes
	 * 2-3 of data, read as a big-endian short, in the toast.
	 */
	public void send(byte[] data) {
		try {
			this.outputStream.write(data);
			this.outputStream.flush();
			this.bytesSent += data.length;
		} catch (IOException e) {
			this.closeConnection();
			short code = (short) (((data[2] & 255) << 8) + (data[3] & 255));
			Dispatcher.showToast("Thông tin gửi lỗi!" + code, false);
		}
	}

	/**
	 * Loops until the buffer is full, because one read may return fewer bytes. End of stream
	 * throws IOException, which run treats as a link failure.
	 */
	public static void readFully(InputStream stream, byte[] buffer) throws IOException {
		int read;
		for (int offset = 0; offset < buffer.length; offset += read) {
			read = stream.read(buffer, offset, buffer.length - offset);
			if (read == -1) {
				throw new IOException("Input stream closed");
			}
		}

	}

	/**
	 * Advances the shared readOffset by 2. The short is sign-extended, so a header above 32767
	 * turns into a negative length.
	 */
	public int readShort(byte[] buffer) {
		short value = GraphicsUtil.readShort(buffer, readOffset);
		readOffset += 2;
		return value;
	}
}
