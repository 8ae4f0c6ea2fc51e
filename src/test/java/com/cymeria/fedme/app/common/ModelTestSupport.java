package com.cymeria.fedme.app.common;

import static org.junit.Assert.assertEquals;

import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.MainApp;

import org.junit.Before;

import java.lang.reflect.Proxy;

/** For the model tests: the app as the screens use it, and a listener that records the callback a model makes. */
public abstract class ModelTestSupport extends AppTestSupport {

	protected MainApp app;

	@Before
	public void setApp() {
		app = app();
	}

	/** A listener of any of the models' interfaces keeping the name and arguments of the first callback. */
	public static class Rec {
		String name;
		Object[] args;

		public <T> T of(Class<T> type) {
			// Every callback returns null, so only listener methods returning void or an object
			// type can be recorded. A primitive return would throw.
			return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
				// Only the first callback is kept and later ones are ignored, so each call under
				// test needs a new Rec.
				if (name == null) {
					name = m.getName();
					args = a;
				}
				return null;
			}));
		}

		/** Waits for the callback, checks it is the one expected and gives its arguments. */
		public Object[] await(String expected) {
			waitFor(() -> name != null);
			assertEquals(expected, name);
			return args;
		}

		@SuppressWarnings("unchecked")
		public <T> T first(String expected) {
			// Unchecked: a wrong T fails at the caller's use of the value, not here.
			return (T) await(expected)[0];
		}
	}
}
