/*
 * Reads trail-type terms from the local database. getTrailTypesForLocalTrail joins terms with
 * terms_senderos and filters to taxonomy tipoSendero and, when one is given, to a single trail id.
 * Each row becomes a TrailTypeTerm. Trail.getInstalledTrail keeps only the first entry of this
 * list.
 */
package com.cymeria.fedme.app.common.model;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.common.db.DBManager;
import com.cymeria.fedme.app.common.log.Milog;

import java.util.ArrayList;

public class TrailTypeTerm extends Term {

    public static final String TAX_TIPO_SENDERO = "tipoSendero";

    /**
     * Term ids held as strings, in the same form as termId.
     */
    public static final String TERM_ID_GR_AUTONOMICO = "11";
    public static final String TERM_ID_PR = "12";
    public static final String TERM_ID_SL = "13";
    public static final String TERM_ID_VARIANTE = "14";

    /**
     * A null or empty idTrail drops the trail filter, so every tipoSendero term is returned once
     * thanks to DISTINCT. Given an id, the condition on ts.id_sendero keeps only terms linked to
     * that trail. The method never returns null, and a null result set gives an empty list.
     */
    public static ArrayList<TrailTypeTerm> getTrailTypesForLocalTrail(Application app, String idTrail) {
        MainApp mainApp = (MainApp) app;
        ArrayList<TrailTypeTerm> arrayDevolver = new ArrayList<>();

        String fieldId = "t.tid";
        String fieldTax = "t.tax";
        String fieldNombre = "t.nombre";
        String fieldIdSendero = "ts.id_sendero";
        String SELECT = String.format("SELECT DISTINCT %s, %s, %s FROM terms t LEFT OUTER JOIN terms_senderos ts ON t.tid = ts.tid", fieldId, fieldTax, fieldNombre);
        // For example, idTrail "3" gives WHERE (1 = 1) AND (ts.id_sendero = '3') AND (t.tax =
        // 'tipoSendero') ORDER BY t.nombre ASC.
        String WHERE = " WHERE (1 = 1)";
        if (idTrail != null && !idTrail.equals("")) WHERE += String.format(" AND (%s = %s)", fieldIdSendero, DatabaseUtils.sqlEscapeString(idTrail));
        WHERE += String.format(" AND (%s = '%s')", fieldTax, TAX_TIPO_SENDERO);
        String ORDERBY = String.format(" ORDER BY %s ASC", fieldNombre);

        // Consulta final
        String consultaFinal = SELECT + WHERE + ORDERBY;
        Milog.d(consultaFinal);

        // Querie
        Cursor c = DBManager.query(consultaFinal, app, mainApp.FILE_DDBB_NAME);
        ArrayList<ArrayList<String>> resultSet = DBManager.getArrayListFromCursor(c);
        if (resultSet != null) {
            for (ArrayList<String> row : resultSet) {
                // Column positions match the SELECT: tid, tax, nombre.
                String tid = row.get(0);
                String tax = row.get(1);
                String nombre = row.get(2);

                TrailTypeTerm term = new TrailTypeTerm();
                term.termId = tid;
                term.tax = tax;
                term.name = nombre;

                arrayDevolver.add(term);
            }
        }
        return arrayDevolver;
    }
}
