/*
 * Returns false for null instead of throwing; otherwise the whole string must match
 * Patterns.EMAIL_ADDRESS.
 */
package com.cymeria.fedme.app.common.utils;

import android.util.Patterns;

/**
 * Validaciones de campos de formulario.
 */
public class Validation {

	public static boolean isEmailAddress(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
