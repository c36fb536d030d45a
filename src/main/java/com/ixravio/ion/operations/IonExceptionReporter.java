package com.ixravio.ion.operations;

import android.content.Context;

import app.operations.IgnoringExceptionHandler;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.ProcessUtil;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Tracks unhandled exceptions from the main process and reports them.
 * To enable, call {@link #attach()} once from your application.
 */ 
public class IonExceptionReporter implements UncaughtExceptionHandler {

	private static final String TAG = IonExceptionReporter.class
			.getSimpleName();
	
	public IonExceptionReporter(Context context) {
		this.context = context;
	}
	
	public static final int DEFAULT_FLAGS = 0;

	public RemoteErrorLog log = new RemoteErrorLog();

	public final UncaughtExceptionHandler doNothing = IgnoringExceptionHandler.INSTANCE;
	/**
	 * previous defaults to an ignoring handler, so the finally block always has a delegate.
	 */
	public UncaughtExceptionHandler previous = doNothing;
	private final Context context;

	/**
	 * Turns on reporting, catches unhandled exceptions from the main process.
	 */
	public void attach() {
		// The remote process never installs this handler.
		if (isRemote()) {
			Logger.i(TAG, "Not tracking exceptions on remote process itself.");
			return;
		}

		UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping a second attach keeps previous from pointing at this reporter, which would make
		// uncaughtException call itself.
		if (uncaughtExceptionHandler instanceof IonExceptionReporter) {
			Logger.i(TAG, "Already attached.");
			return;
		}
		
		if (uncaughtExceptionHandler != null) {
			previous = uncaughtExceptionHandler;
		}
		
		Thread.setDefaultUncaughtExceptionHandler(this);
		Logger.i(TAG, "Now reporting on exceptions from main process.");

		// this context isn't the RemoteService
		log.flush(context);
	}

	public boolean isRemote() {
		return ProcessUtil.isRemote(context);
	}

	/**{@inheritDoc}*/
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Logger.e(TAG, "uncaughtException", ex);
		try {
			String errorMessage = null;
			// errorMessage is passed as null on purpose.
			log.reportCrash(context, errorMessage, thread, ex);
			CheckpointService.archivePendingCheckpoints(context);
		} 
		catch (Throwable t) {
			Logger.e(TAG, "Exception reporting exception: ", t);
		}
		finally {
			// Runs even when reporting throws, so the earlier handler still sees every crash.
			previous.uncaughtException(thread, ex);
		}
	}
}
