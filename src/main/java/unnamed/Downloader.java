/*
 * Fetches the body of an HTTP URL on a background thread into the data byte array, and reports
 * completion through the done and failed flags that callers poll. create builds an empty instance,
 * start stores the URL and launches a Loader, and reset drops the data and the thread reference.
 * The connection, stream, buffer, byte counts and one-byte chunk live in static fields reached
 * through the static accessors, so every Downloader instance shares them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class Downloader {
	
	private static boolean _Downloader__success = false;
	private static ByteArrayOutputStream _Downloader__ByteArrayOutputStreamvar = null;
	/**
	 * One-byte read buffer, so each read and write in download moves a single byte.
	 */
	private static byte[] _Downloader__bytevar = new byte[1];
	private static HttpConnection _Downloader__HttpConnectionvar = null;
	private static int _Downloader__intvar = 0;
	private static int _Downloader__intvarTwo = 0;
	private static InputStream _Downloader__InputStreamvar = null;

	public byte[] data;
	public boolean done = false;
	public boolean failed = false;

	private Downloader.Loader task;
	private String _url_;

	public final void reset() {
		data = null;
		if(task!=null) {
			task.stopThread();
			task = null;
		}
		_url_ = null;
		_Downloader__success = false;
		_Downloader__ByteArrayOutputStreamvar = null;
		_Downloader__bytevar = null;
		_Downloader__HttpConnectionvar = null;
		_Downloader__intvar = 0;
		_Downloader__intvarTwo = 0;
		_Downloader__InputStreamvar = null;
		System.gc();
	}

	public final void start(String _url) {
		_url_ = _url;
		task = new Loader();
		task.startThread();
	}

	public static Downloader create() {
		Downloader createDownloader = new Downloader();
		_Downloader__success = createDownloader.clear();
		if(!_Downloader__success) return null;
		return createDownloader;
	}

	private boolean clear() {
		data = null;
		task = null;
		_url_ = null;
		return true;
	}

	public static String getUrl(Downloader downloader) {
		return downloader._url_;
	}
	
	public static void setConnection(HttpConnection _HttpConnection) {
		_Downloader__HttpConnectionvar = _HttpConnection;
	}
	
	public static HttpConnection getConnection() {
		return _Downloader__HttpConnectionvar;
	}
	
	public static void setStream(InputStream _InputStream) {
		_Downloader__InputStreamvar = _InputStream;
	}
	
	public static void setBuffer(ByteArrayOutputStream _ByteArrayOutputStream) {
		_Downloader__ByteArrayOutputStreamvar = _ByteArrayOutputStream;
	}
	
	public static void setLength(int _length) {
		_Downloader__intvar = _length;
	}
	
	public static int getLength2() {
		return _Downloader__intvar;
	}
	
	public static void setPosition(int _position) {
		_Downloader__intvarTwo = _position;
	}
	
	public static int getPosition() {
		return _Downloader__intvarTwo;
	}
	
	public static InputStream getStream() {
		return _Downloader__InputStreamvar;
	}
	
	public static byte[] getChunk() {
		return _Downloader__bytevar;
	}
	
	public static ByteArrayOutputStream getBuffer() {
		return _Downloader__ByteArrayOutputStreamvar;
	}

	private final class Loader implements Runnable {
		
		public final Downloader _outer_;
		public Thread _thread;

		/**
		 * Both flags are reset when the task is created, before its thread starts, so a caller
		 * polling right after start sees a fresh download rather than the previous one's result.
		 */
		Loader() {
			super();
			_outer_ = Downloader.this;
			_outer_.done = false;
			_outer_.failed = false;
		}

		/**
		 * Any exception from opening, reading or closing ends up here, so failed becomes true and
		 * done stays false.
		 */
		public final void run() {
			try {
				download();
				return;
			} catch(Exception e) { //in case of failure
				e.printStackTrace();
				_outer_.failed = true;
				return;
			}
		}

		public final void startThread() {
			_thread = new Thread(this);
			_thread.start();
		}

		/**
		 * Only drops the Thread reference; run keeps going if it is already executing.
		 */
		public final void stopThread() {
			if(_thread!=null) {
				_thread = null;
			}
		}

		private void download() throws Exception {
			synchronized(this) {
				_outer_.done = false;
			}
			_outer_.data = null;

			// Opens the URL as an HttpConnection; any status other than HTTP_OK skips the read,
			// leaving data null while still setting done.
			Downloader.setConnection((HttpConnection)Connector.open(Downloader.getUrl(_outer_)));
			if(Downloader.getConnection().getResponseCode()==HttpConnection.HTTP_OK) {
				Downloader.setStream(((InputConnection)Downloader.getConnection()).openInputStream());
				Downloader.setBuffer(new ByteArrayOutputStream());

				// getLength returns -1 when the server sent no content length, which selects the
				// second loop.
				Downloader.setLength((int)((ContentConnection)Downloader.getConnection()).getLength());
				if(Downloader.getLength2()!=-1) {
					Downloader.setPosition(0);
					// With a known length the loop runs once per byte: for a length of 3 it reads
					// and appends three single bytes while position counts 0, 1, 2.
					while(Downloader.getPosition()<Downloader.getLength2()) {
						if(Downloader.getStream().read(Downloader.getChunk(), 0, (Downloader.getChunk().length))!=-1) Downloader.getBuffer().write(Downloader.getChunk(), 0, Downloader.getChunk().length);
						Downloader.setPosition(Downloader.getPosition()+1);
					}
				} else {
					// Without a length, bytes are appended until read returns -1 at end of stream.
					while(Downloader.getStream().read(Downloader.getChunk(), 0, (Downloader.getChunk().length))!=-1) {
						Downloader.setLength(Downloader.getStream().available());
						Downloader.getBuffer().write(Downloader.getChunk(), 0, Downloader.getChunk().length);
					}
				}

				// data is filled before done is set below, so a caller that sees done after an
				// HTTP_OK response finds the bytes in place.
				_outer_.data = Downloader.getBuffer().toByteArray();

				Downloader.getStream().close();
				Downloader.setStream(null);
				Downloader.getBuffer().close();
				Downloader.setBuffer(null);
			}
			synchronized(this) {
				_outer_.done = true;
			}
		}
	}
}
