/*
 * Base for services that hand their own instance to clients in the same process through a
 * LocalBinder. connect can start the service first, binds with auto-create, passes the instance to
 * the callback once connected, and then unbinds straight away. The caller therefore keeps a
 * reference but no lasting binding.
 */
package me.belratro.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import me.belratro.callback.Callback;

public abstract class BoundService extends Service {
	public class LocalBinder extends Binder {
		public BoundService getService() {
			return BoundService.this;
		}
	}

	// Binder given to clients
	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public static void connect(final Context context, Class<? extends BoundService> serviceClass, final Callback<BoundService> callback) {
		connect(context, true, serviceClass, callback);
	}

	public static void connect(final Context context, boolean autostart, Class<? extends BoundService> serviceClass, final Callback<BoundService> callback) {
		Intent intent = new Intent(context, serviceClass);
		if (autostart) {
			context.startService(intent);
		}
		context.bindService(
				intent,
				new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder binder) {
						// The cast only works when the service runs in the caller's process,
						// because only then is the binder the LocalBinder object itself.
						BoundService service = ((LocalBinder) binder).getService();
						callback.onResult(service);
						// Unbinding right after the callback leaves only the startService call,
						// when autostart is true, to keep the service alive.
						context.unbindService(this);
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
	}
}
