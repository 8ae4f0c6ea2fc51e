package com.cymeria.fedme.app.common.db;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.cymeria.fedme.app.common.log.Milog;

import java.util.ArrayList;

/**<b>Funcionalidad</b><br>
 * Metodos de acceso a la base de datos sqlite.
 */
public class DBManager {

/**<b>Funcionalidad</b><br>
 * Accede a una BBDD, ejecuta una consulta y devuelve el resultado en un cursor. 
 * 
 * @param consulta: SQL que sera ejecutada contra la BBDD
 * @param application: Aplicacion. Necesaria para saber donde
 * buscar la BBDD en el dispositivo
 * @param nombreFichBBDD: Nombre del fichero donde esta la BBDD
 * @return Cursor con el resultado de la consulta o nulo si se produce 
 * cualquier excepcion.
 */
public static Cursor query(String consulta, Application application, String nombreFichBBDD){
		// The database is looked for at getFilesDir() + "/" + nombreFichBBDD and opened read-only,
		// so the query cannot write to it.
		SQLiteDatabase db = null;
		Cursor c = null;
		try{
				//Base de datos
				db = SQLiteDatabase.openDatabase(application.getFilesDir().getAbsolutePath() + "/" + nombreFichBBDD, null, SQLiteDatabase.OPEN_READONLY);
				//Consulta a realizar
				c = db.rawQuery(consulta, null);
				//Si el cursor resultante es diferente de null y contiene algun registro
				if(c!=null && c.getCount()>0){
					//Posicionamos el puntero en el primer registro
					c.moveToFirst();
				}
		}catch (SQLiteException e) {
			// Any exception is only logged; the method then returns whatever c holds, usually
			// null.
			Milog.d("SQLiteException en metodo consultar(): " + e.getMessage());
		} catch (Exception e) {
			Milog.d("Exception en metodo consultar(): " + e.getMessage());
		} finally {
			if (db != null) db.close();
		}
		// On an empty result a cursor with count 0 is returned, not null, so callers must check
		// both null and emptiness.
		return c;
	}//query

/**<B>Funcionalidad</b><br>
 * Convierte un cursor devuelto en la consulta a BBDD en formato ArrayList<ArrayList<String>><br>
 * Cada posicion es un registro. LOS INTEGER SE CONVIERTEN A STRING.<br>
 * Util para hacerlo generico y gestionarlo despues.
 * 
 * @param cursor: Cursor resultante de una consulta.
 * @return ArrayList<ArrayList<String>> o nulo si el cursor es nulo.
 */
public static ArrayList<ArrayList<String>> getArrayListFromCursor(Cursor cursor){
	
        // Holds one column value of the current row.
        String campo;
        
        //Registro
        ArrayList<String> registro;
        
        //Array resultante de la query.
        ArrayList<ArrayList<String>> rs = null;

        //Si cursor es diferente de null
        if(cursor!=null){
                //Creamos un array
                rs = new ArrayList<ArrayList<String>>();
                       
                //Recorremos el cursor hasta que no haya mas registros
                cursor.moveToFirst();
                // On an empty cursor moveToFirst() leaves it after the last row, so the loop never
                // runs and an empty list is returned, not null.
                while(cursor.isAfterLast() == false){
                        //Registro
                        registro = new ArrayList<String>();
                        
                        // Every column goes through getString(), so numbers come back as text and
                        // SQL NULL values as null entries; each inner list has getColumnCount()
                        // elements.
                        for(int i=0;i<cursor.getColumnCount();i++){
                                //Recogemos el campo i-esimo de la tabla
                                campo = cursor.getString(i);
                                //Metemos el campo en el arraylist
                                registro.add(campo);
                  		}
                        //Metemos el registro en el arraylist
                        rs.add(registro);
                        //Pasamos al siguiente registro
                        cursor.moveToNext();
                }
       }
        // Null only when the cursor passed in is null.
        return rs;
}
}
