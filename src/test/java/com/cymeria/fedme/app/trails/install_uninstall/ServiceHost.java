package com.cymeria.fedme.app.trails.install_uninstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Android's part for one of the app's services: the instance its binds connect to, and the intents the app starts. */
public class ServiceHost<S extends Service> {

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<S> controller;

	public ServiceHost(Class<S> cls) {
		// Created once; the binder from onBind is registered, so binds with an intent for this
		// class reach this same instance.
		controller = Robolectric.buildService(cls).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls), controller.get().onBind(null));
	}

	/** Hands the intent the app started last (its bind records the same one) to the service; null if none was started. */
	public S deliver() {
		Intent last = null;
		// Drains every started intent and keeps only the last; earlier ones are dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) last = i;
		if (last == null) return null;
		// Flags 0 and start id 1, as for a first start.
		controller.withIntent(last).startCommand(0, 1);
		return controller.get();
	}
}
