/*
 * Runs posted Runnables one after another on a background-priority HandlerThread started in the
 * constructor. Each Runnable is wrapped so that an exception it throws is logged through DbgLog
 * instead of reaching the thread, and a null Runnable is skipped. If no Handler was created, post
 * and postDelayed drop the task.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;

public class BackgroundThread {
	private Handler mHandler;
	private final HandlerThread mThread;

	private class RunnableWrapper implements Runnable {
		private final Runnable mRunnable;

		RunnableWrapper(final Runnable r) {
			mRunnable = r;
		}

		@Override
		public void run() {
			if (mRunnable != null) {
				try {
					mRunnable.run();
				} catch (Exception e) {
					DbgLog.reportError("BackgroundThread", "Exception when executing runnable.", e);
				}
			}
		}
	}

	public BackgroundThread() {
		mHandler = null;
		mThread = new HandlerThread("BackgroundThread",
				Process.THREAD_PRIORITY_BACKGROUND);

		if (mThread != null) {
			mThread.start();
			// getLooper waits until the started thread has prepared its Looper; a null result
			// leaves mHandler null.
			Looper looper = mThread.getLooper();
			if (looper != null) {
				mHandler = new Handler(looper);
			}
		}
	}

	public void post(Runnable r) {
		if (mHandler != null) {
			mHandler.post(new RunnableWrapper(r));
		}
	}

	public void postDelayed(Runnable r, int msecDelay) {
		if (mHandler != null) {
			RunnableWrapper runnableWrapper = new RunnableWrapper(r);
			// A delay of zero or less posts the task at once instead of scheduling it.
			if (msecDelay > 0) {
				mHandler.postDelayed(runnableWrapper, msecDelay);
			} else {
				mHandler.post(runnableWrapper);
			}
		}
	}
}
