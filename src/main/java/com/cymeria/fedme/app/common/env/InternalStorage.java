package com.cymeria.fedme.app.common.env;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.cymeria.fedme.app.common.db.DBManager;
import com.cymeria.fedme.app.common.log.Milog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Static helpers for the app's internal files directory and for the SQLite database file kept
 * there.
 */
public class InternalStorage
{
	/**
	 * <b>Funcionalidad:</b><br>
	 * Comprueba la existencia del directorio de ficheros interno de la aplicacion.
	 * @param contexto Contexto desde el que se hace la comprobacion.
	 * @return true si el directorio existe.
	 */
	public static boolean hasInternalStorage (Context contexto) {
	    // This only checks that getFilesDir() exists; any exception while
	    // checking is swallowed and reported as false.
	    boolean tieneDirectorio = false;
		try {
	        File dirFicheros = new File(contexto.getFilesDir().getAbsolutePath());
	        if (dirFicheros.exists()) {
	        	tieneDirectorio = true;
	        }
	    } catch(Exception e){
	    	
	    }
	    return tieneDirectorio;
	}

	
	/**<b>Funcionalidad</b><br>
	 * Verifica que el directorio de ficheros de la aplicacion
	 * existe. Si no existe, lo crea.
	 *  
	 * Tambien verificara si ya se ha creado la BD sqlite en el directorio. En caso de
	 * no existir, la crea en el mismo.
	 * 
	 * @param application: Aplicacion donde se lanza la comprobación.
	 * @param resIdBBDD: Id del recurso donde se encuentra la BBDD
	 * @param nombreFichBBDD: Nombre del fichero que alberga la badadatos.
	 */
	public static void checkAppDirectory(Application application, int resIdBBDD, String nombreFichBBDD ){
		
		// Stays false unless a plain file, not a directory, named exactly nombreFichBBDD is found
		// in the files directory.
		boolean tieneFicheroBD = false;
		File directorioApp = new File(application.getFilesDir().getAbsolutePath());
		if (directorioApp.exists()) {
			
			File rutaRaiz = new File(application.getFilesDir() + "/");
			
			//Recogemos los nombres de los ficheros que cuelgan de la ruta raiz
			String[] archivos = rutaRaiz.list();
			
			for(int i = 0; i < archivos.length; i++){
				// Directory entries are skipped, so a directory with the database name does not
				// count as the database.
				File fileTmp = new File(application.getFilesDir() + "/" + archivos[i]);
				if(!fileTmp.isDirectory()) {
					if (archivos[i].equals(nombreFichBBDD)) {
						tieneFicheroBD = true;
					}
				}
			}
		}
		else {
			// A missing files directory is recreated; tieneFicheroBD is still false, so the
			// database is then copied from resources.
			Milog.d("No Existe el directorio de la app. Voy a recrearlo");
			File f = new File(application.getFilesDir().getAbsolutePath());
			f.mkdir();
		}
		
		//Si no tiene el fichero de base de datos, copiamos el fichero desde los recursos
		if (!tieneFicheroBD) {
			// First run, or the file was removed: the packaged database is written under
			// nombreFichBBDD.
			Milog.d("No tiene el fichero de BBDD. Voy a copiarlo");
			copiarFicheroDeRecursosAMemoriaInterna(application, resIdBBDD, nombreFichBBDD);
		} else { //Si ya tiene el fichero de BBDD, comprobamos ahora si necesita acualizarse.
			// An existing database is only replaced if the packaged copy reports a different
			// db_version.
			Milog.d("Ya tiene el fichero de BBDD. Compruebo si necesita version nueva");
			actualizarBDExistente(application, resIdBBDD, nombreFichBBDD);
		}
	}//checkAppDirectory
	
	
	/**<b>Funcionalidad</b><br>
	 * Comprueba si hay que actualizar el fichero de BBDD
	 * @param application: Aplicación desde donde se llama.
	 * @param resIdBBDD: Id del recurso con la BBDD.
	 * @param nombreFichBBDD. Nombre del fichero de bases de datos.
	 * @return boolean
	 */
	private static boolean actualizarBDExistente(Application application, int resIdBBDD, String nombreFichBBDD) {
		
		//Sacamos su version
		String consultaVersion = "SELECT db_version FROM db_info";
		// Stays empty when the installed database gives no version, so any version read from the
		// packaged copy will differ from it.
		String versionOriginal = "";
		
		// A null cursor or an empty db_info table both mark the database for replacement.
		Cursor c = DBManager.query(consultaVersion, application, nombreFichBBDD);
		boolean hayQueActualizar = false;
		try {
			if (c!=null) {
				Milog.d("El cursor no es nulo");
				if (c.moveToFirst()) {
					versionOriginal = c.getString(c.getColumnIndex("db_version"));
				} else { //Si la consulta no tiene registros
					hayQueActualizar = true;
				}
			} else {
				hayQueActualizar = true;
			}
		} catch (Exception e) {
			Milog.d("Excepcion al actualizar BBDD");
		} finally {
			if (c!=null)
				c.close();
		}
		
		// The installed file is moved aside as nombreFichBBDD + "_antes" so the packaged copy can
		// be written under the real name and queried. If the rename fails, nothing is copied and
		// the installed database is kept.
		File ficheroOriginal = new File(application.getFilesDir() + "/" + nombreFichBBDD);
		boolean resRename = ficheroOriginal.renameTo(new File(application.getFilesDir() + "/" + nombreFichBBDD + "_antes"));
		if (resRename) {
			
			copiarFicheroDeRecursosAMemoriaInterna(application, resIdBBDD, nombreFichBBDD);
			
			// Reads db_version from the freshly copied packaged database, for comparison with
			// versionOriginal.
			c = DBManager.query(consultaVersion, application, nombreFichBBDD);
			try {
				if (c!=null) {
					Milog.d("El cursor no es nulo");
					if (c.moveToFirst()) {
						//Si las versiones son diferentes, hay que actualizar
						if (!c.getString(c.getColumnIndex("db_version")).equals(versionOriginal)) {
							hayQueActualizar = true;
						}
					}
				}
			} catch (Exception e) {
				Milog.d("Excepcion al copiar BBDD");
			} finally {
				if (c!=null)
					c.close();
			}
			
			// Update case: the packaged copy stays in place and the saved "_antes" copy is
			// deleted.
			if (hayQueActualizar) {
				Milog.d("Hay que actualizar");
				//Borramos la copia de la BBDD original de la memoria.
				File fOrig = new File(application.getFilesDir() + "/" + nombreFichBBDD + "_antes");
				fOrig.delete();
			} else {
				// Same version: the packaged copy is deleted and the "_antes" file is renamed
				// back, so user data in the installed database survives.
				Milog.d("No hay que actualizar");
				//Restauramos la BD original
				File fNuevo = new File(application.getFilesDir() + "/" + nombreFichBBDD);
				fNuevo.delete();
				File fOrig = new File(application.getFilesDir() + "/" + nombreFichBBDD + "_antes");
				fOrig.renameTo(new File(application.getFilesDir() + "/" + nombreFichBBDD));
			}
		}
		// Always returns true, whatever the outcome.
		return true;
	}//actualizarBDExistente
	
	/**<b>Finalidad</b><br>
	 * Se copia un fichero desde los recursos de proyecto hasta el dispositivo Android.<br>
	 * @param application Aplicacion. Para getResources().
	 * @param idRecurso El ID en el dispositivo Android. R.drawable, R.raw...etc.
	 * @param nombreFichero Nombre con el que se almacenara el fichero en el dispositivo.
	 * @return Salida del fichero en el dispositivo.
	 */
	public static String copiarFicheroDeRecursosAMemoriaInterna(Application application, int idRecurso, String nombreFichero){
		// Returns the absolute output path, or null if opening, reading or writing throws; a
		// partly written file may then remain.
		String outPath = null;
		try {
		// Abrimos el fichero a leer
		InputStream ins = application.getApplicationContext().getResources().openRawResource(idRecurso);
			
		// Obtenemos la ruta de salida
		outPath = application.getFilesDir().getAbsolutePath() + "/" + nombreFichero;	
				
		// Abrimos la salida al path correspondiente
		FileOutputStream out = new FileOutputStream(outPath);
				
		// Definimos el tamaño del buffer
		// Este buffer es donde se cargan los datos que posteriormente
		// escribiremos al archivo de salida
		byte[] buff = new byte[1024];
		int read = 0;
		
		try {
			// Copiamos el contenido al fichero de salida
		    while((read = ins.read(buff)) > 0) {
		   	       out.write(buff, 0, read);
		    	}//while
		    } finally {
		    	ins.close();
		    	out.close();
		   }//try
		} catch (Exception e) {
			outPath = null;
		}
		
		return outPath;
	}//copiarFicheroDeRecursosAMemoriaInterna
	
	/**<b>Funcionalidad</b><br>
	 * Copia un fichero desde los recursos de proyecto hacia la cache interna.<br>
	 * @param idRecurso El ID en el dispositivo Android. R.drawable, R.raw...etc.
	 * @param nombreFichero Nombre con el que se almacenara el fichero en el dispositivo.
	 * @return Salida del fichero en el dispositivo.
	 */
	public static String copiarFicheroDeRecursosACacheInterna(Application application, int idRecurso, String nombreFichero){
		// Same copy as copiarFicheroDeRecursosAMemoriaInterna, but the target is getCacheDir(),
		// which the system may clear.
		String outPath = null;
		try {
		// Abrimos el fichero a leer
		InputStream ins = application.getApplicationContext().getResources().openRawResource(idRecurso);
			
		// Obtenemos la ruta de salida
		outPath = application.getCacheDir().getAbsolutePath() + "/" + nombreFichero;	
				
		// Abrimos la salida al path correspondiente
		FileOutputStream out = new FileOutputStream(outPath);
				
		// Definimos el tamaño del buffer
		// Este buffer es donde se cargan los datos que posteriormente
		// escribiremos al archivo de salida
		byte[] buff = new byte[1024];
		int read = 0;
		
		try {
			// Copiamos el contenido al fichero de salida
		    while((read = ins.read(buff)) > 0) {
		   	       out.write(buff, 0, read);
		    	}//while
		    } finally {
		    	ins.close();
		    	out.close();
		   }//try
		} catch (Exception e) {
			outPath = null;
		}
		
		return outPath;
	}//copiarFicheroDeRecursosACacheInterna
}
