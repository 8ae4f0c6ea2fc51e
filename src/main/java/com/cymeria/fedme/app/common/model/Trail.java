/*
 * Loads one stored trail by id from the local database into a Trail, which is a Post extended with
 * route details. getInstalledTrail first reads the matching senderos row. It then calls
 * AspectInterestTerm, TrailTypeTerm, ItinerarioTerm and CCAATerm with the same id to attach the
 * related terms. The result is null when no row matches.
 */
package com.cymeria.fedme.app.common.model;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.common.db.DBManager;
import com.cymeria.fedme.app.common.log.Milog;

import java.util.ArrayList;

public class Trail extends Post {

    public String matricula;
    public String denominacion;
    public String origen;
    public String destino;
    public String cartografia;
    public String folleto;
    public String enlacesAOtrosSenderos;
    public CCAATerm ccaa;
    public int numEtapas;
    public double longitud;
    /**
     * Keeps the full list of interest aspects, whereas tipo, itinerario and ccaa each keep only
     * the first term found.
     */
    public ArrayList<AspectInterestTerm> aspectosInteres;
    public TrailTypeTerm tipo;
    public ItinerarioTerm itinerario;
    public String observaciones;
    public String web;

    /**
     * app must be the MainApp instance for the cast to succeed. A null idTrail puts NULL into the
     * WHERE, and id = NULL matches no row in SQL, so the method returns null. Any other id is
     * quoted by sqlEscapeString.
     */
    public static Trail getInstalledTrail(String idTrail, Application app) {
        MainApp mainApp = (MainApp) app;
        Trail trail = null;

        // Querie para recuperar el sendero
        String field_id = "id";
        String field_titulo = "titulo";
        String field_denominacion = "denominacion";
        String field_matricula = "matricula";
        String field_origen = "origen";
        String field_destino = "destino";
        String field_cartografia = "cartografia";
        String field_folleto = "folleto";
        String field_enlaces_otros_senderos = "enlaces_otros_senderos";
        String field_num_etapas = "num_etapas";
        String field_longitud = "longitud";
        String field_observaciones = "observaciones";
        String field_web = "web";
        String field_descripcion = "descripcion";
        String SELECT = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM senderos WHERE id = %s",
                field_id, field_titulo, field_denominacion, field_matricula, field_origen, field_destino, field_cartografia, field_folleto, field_enlaces_otros_senderos, field_num_etapas, field_longitud, field_observaciones, field_web, field_descripcion, idTrail != null ? DatabaseUtils.sqlEscapeString(idTrail) : "NULL");
        Milog.d(SELECT);

        // Recuperamos el sendero
        Cursor c = DBManager.query(SELECT, app, mainApp.FILE_DDBB_NAME);
        ArrayList<ArrayList<String>> resultSet = DBManager.getArrayListFromCursor(c);
        if (resultSet != null && resultSet.size() > 0) {
            // Only the first row is used. Indexes 0 to 13 follow the column order of the SELECT,
            // so adding or moving a column means changing both places.
            ArrayList<String> row = resultSet.get(0);
            trail = new Trail();
            trail.id = row.get(0); // id
            trail.title = row.get(1); // titulo
            trail.denominacion = row.get(2); // denominacion
            trail.matricula = row.get(3);  // matricula
            trail.origen = row.get(4); // origen
            trail.destino = row.get(5); // destino
            trail.cartografia = row.get(6); // cartografia
            trail.folleto = row.get(7); // folleto
            trail.enlacesAOtrosSenderos = row.get(8); // enlaces_otros_senderos
            // If num_etapas fails to parse, longitud is skipped as well, leaving 0 and 0.0. The
            // trail is still returned.
            try {
                trail.numEtapas = Integer.valueOf(row.get(9));
                trail.longitud = Double.valueOf(row.get(10));
            } catch (NumberFormatException e) {
                Milog.d("Excepción al parsear números al recuperar Trail de local");
            }
            trail.observaciones = row.get(11); // observaciones
            trail.web = row.get(12); // web
            trail.description = row.get(13); // descripcion

            // Obtenemos aspectos de interes
            trail.aspectosInteres = AspectInterestTerm.getAspectsInterestForLocalTrail(app, idTrail);
            if (trail.aspectosInteres == null || trail.aspectosInteres.size() == 0) Milog.d("AspectosInteres vacio");

            // Obtenemos tipos de sendero
            ArrayList<TrailTypeTerm> types = TrailTypeTerm.getTrailTypesForLocalTrail(app, idTrail);
            // getTrailTypesForLocalTrail orders by name ascending, so the type kept here is the
            // first one by name.
            if (types != null && types.size() > 0) trail.tipo = types.get(0); else Milog.d("Types vacio");

            // Obtenemos los itinerarios
            ArrayList<ItinerarioTerm> itinerarios = ItinerarioTerm.getItinerariosForLocalTrail(app, idTrail);
            if (itinerarios != null && itinerarios.size() > 0) trail.itinerario = itinerarios.get(0); else Milog.d("Itinerarios vacio");

            // Obtenemos las comunidades autonomas
            ArrayList<CCAATerm> ccaas = CCAATerm.getCCAAsForLocalTrail(app, idTrail);
            if (ccaas != null && ccaas.size() > 0) trail.ccaa = ccaas.get(0); else Milog.d("CCAAS vacio");
        }
        return trail;
    }
}
