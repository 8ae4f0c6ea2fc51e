// Stand-in for the phone's contacts provider (authority com.android.contacts): answers the queries MyProfileActivity
// makes on a picked contact, the contact Uri (its _id, display_name) and Phone.CONTENT_URI (contact_id, data1, data2)
// filtered by the selection, from an in-memory list a test fills with add().
package standins;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ContactsStandIn extends ContentProvider {

	static final String[] COLS_CONTACTO = {Contacts._ID, Contacts.DISPLAY_NAME};
	static final String[] COLS_TELEFONO = {Phone._ID, Phone.CONTACT_ID, Phone.DATA, Phone.TYPE};

	static final List<Map<String, String>> contactos = new ArrayList<>();
	static final List<Map<String, String>> telefonos = new ArrayList<>();

	/** Adds a contact with this mobile number (null: no phone) and returns its Uri, as the contact picker gives it. */
	public static Uri add(String name, String mobilePhone) {
		Map<String, String> c = new HashMap<>();
		String id = String.valueOf(contactos.size() + 1);
		c.put(Contacts._ID, id);
		c.put(Contacts.DISPLAY_NAME, name);
		contactos.add(c);
		if (mobilePhone != null) {
			Map<String, String> t = new HashMap<>();
			t.put(Phone._ID, String.valueOf(telefonos.size() + 1));
			t.put(Phone.CONTACT_ID, id);
			t.put(Phone.DATA, mobilePhone);
			t.put(Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
			telefonos.add(t);
		}
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));
	}

	public static void clear() {
		contactos.clear();
		telefonos.clear();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<Map<String, String>> filas;
		String[] cols;
		if (uri.equals(Phone.CONTENT_URI)) {
			filas = telefonos;
			cols = COLS_TELEFONO;
		} else if (uri.getPathSegments().size() == 2 && uri.getPathSegments().get(0).equals("contacts")) {
			// contacts/<id>: that contact
			filas = contactos;
			cols = COLS_CONTACTO;
			selection = (selection == null ? "" : selection + " AND ") + Contacts._ID + " = " + uri.getLastPathSegment();
		} else {
			return null;
		}
		if (projection == null) projection = cols;
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, String> fila : filas) {
			if (matches(fila, selection, selectionArgs)) {
				Object[] valores = new Object[projection.length];
				// A column the row lacks comes back null here, while Android's contacts provider
				// throws for an unknown column.
				for (int i = 0; i < projection.length; i++) valores[i] = fila.get(projection[i]);
				cursor.addRow(valores);
			}
		}
		return cursor;
	}

	// selection of "column = value" terms joined by AND, a value being a literal or "?" (the next selection arg)
	static boolean matches(Map<String, String> fila, String selection, String[] args) {
		if (selection == null || selection.isEmpty()) return true;
		int a = 0;
		// Only "column = value" terms joined by AND are read and sortOrder is ignored, while
		// Android's contacts provider runs any SQLite selection and order.
		for (String term : selection.split("(?i) AND ")) {
			String[] cv = term.split("=");
			String valor = cv[1].trim().equals("?") ? args[a++] : cv[1].trim();
			if (!Objects.equals(fila.get(cv[0].trim()), valor)) return false;
		}
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
