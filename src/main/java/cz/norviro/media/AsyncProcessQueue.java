/*
 * Wraps a HandlerThread whose Handler uses this object as its callback, so every message passes
 * through handleMessage on the queue thread before it reaches the wrapped callback. start must
 * come before post or cancel, because it creates the handler. A pause takes effect at delivery:
 * messages that come due while paused are copied into mHeld, and the next post resends them ahead
 * of its own message.
 */
package cz.norviro.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A message queue on its own thread: messages go to the callback on that thread, after their
 * delay. While paused, due messages are held back; the next post resumes the queue and hands the
 * held ones on in order.
 */
final class AsyncProcessQueue implements Handler.Callback {
	private final HandlerThread mThread;
	private final Handler.Callback mCallback;
	private final List<Message> mHeld = new ArrayList<Message>();
	private Handler mHandler;
	private boolean mPaused;

	public AsyncProcessQueue(String name, Handler.Callback callback) {
		mThread = new HandlerThread(name);
		mCallback = callback;
	}

	public synchronized void start() {
		mThread.start();
		mHandler = new Handler(mThread.getLooper(), this);
	}

	public synchronized void quit() {
		mHeld.clear();
		mThread.quit();
	}

	public synchronized void pause() {
		mPaused = true;
	}

	/** Drops the pending and held messages of that kind. */
	public synchronized void cancel(int what) {
		mHandler.removeMessages(what);
		// Walks backwards, so removing an entry never skips the one after it.
		for (int i = mHeld.size() - 1; i >= 0; i--) {
			if (mHeld.get(i).what == what) {
				mHeld.remove(i);
			}
		}
	}

	public void post(int what, Object obj) {
		post(what, 0, obj, 0);
	}

	public synchronized void post(int what, int arg1, Object obj, long delayMs) {
		if (mPaused) {
			mPaused = false;
			// Held messages go out with no delay, ahead of the new one: with A and B held, post(C)
			// with no delay delivers A, B, C.
			for (Message held : mHeld) {
				mHandler.sendMessage(held);
			}
			mHeld.clear();
		}
		mHandler.sendMessageDelayed(mHandler.obtainMessage(what, arg1, 0, obj), delayMs);
	}

	@Override
	public boolean handleMessage(Message msg) {
		synchronized (this) {
			if (mPaused) {
				Message held = Message.obtain();
				// Copied because the looper recycles the original once handleMessage returns.
				held.copyFrom(msg);
				mHeld.add(held);
				return true;
			}
		}
		// Called outside the lock, so a slow callback does not block post or cancel on other
		// threads.
		return mCallback.handleMessage(msg);
	}
}
