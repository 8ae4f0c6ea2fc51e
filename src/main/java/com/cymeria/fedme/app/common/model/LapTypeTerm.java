/*
 * Reads lap-type terms from the local SQLite database. getLapTypesForLocalLap builds a SELECT over
 * terms left-joined to terms_etapas, runs it through DBManager, and turns each row into a
 * LapTypeTerm.
 */
package com.cymeria.fedme.app.common.model;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.common.db.DBManager;
import com.cymeria.fedme.app.common.log.Milog;

import java.util.ArrayList;

public class LapTypeTerm extends Term {

    public static final String TAX_TIPO_ETAPA = "tipoEtapa";

    /**
     * With a null or empty idLap, the lap filter is left out and every term of taxonomy tipoEtapa
     * is returned once. DISTINCT removes the duplicates the join creates when a term is linked to
     * several laps. The method never returns null.
     */
    public static ArrayList<LapTypeTerm> getLapTypesForLocalLap(Application app, String idLap) {
        MainApp mainApp = (MainApp) app;
        ArrayList<LapTypeTerm> arrayDevolver = new ArrayList<>();

        String fieldId = "t.tid";
        String fieldTax = "t.tax";
        String fieldNombre = "t.nombre";
        String fieldIdLap = "te.id_etapa";
        String SELECT = String.format("SELECT DISTINCT %s, %s, %s FROM terms t LEFT OUTER JOIN terms_etapas te ON t.tid = te.tid", fieldId, fieldTax, fieldNombre);
        // The (1 = 1) lets each condition be appended with AND. For example, idLap "7" yields
        // WHERE (1 = 1) AND (te.id_etapa = '7') AND (t.tax = 'tipoEtapa'), because sqlEscapeString
        // wraps the id in single quotes.
        String WHERE = " WHERE (1 = 1)";
        if (idLap != null && !idLap.equals("")) WHERE += String.format(" AND (%s = %s)", fieldIdLap, DatabaseUtils.sqlEscapeString(idLap));
        WHERE += String.format(" AND (%s = '%s')", fieldTax, TAX_TIPO_ETAPA);
        String ORDERBY = String.format(" ORDER BY %s ASC", fieldNombre);

        // Consulta final
        String consultaFinal = SELECT + WHERE + ORDERBY;
        Milog.d(consultaFinal);

        // Querie
        Cursor c = DBManager.query(consultaFinal, app, mainApp.FILE_DDBB_NAME);
        ArrayList<ArrayList<String>> resultSet = DBManager.getArrayListFromCursor(c);
        if (resultSet != null) {
            for (ArrayList<String> row : resultSet) {
                // Column positions follow the SELECT order: tid, tax, nombre. A null result set
                // simply leaves the list empty.
                String tid = row.get(0);
                String tax = row.get(1);
                String nombre = row.get(2);

                LapTypeTerm term = new LapTypeTerm();
                term.termId = tid;
                term.tax = tax;
                term.name = nombre;

                arrayDevolver.add(term);
            }
        }
        return arrayDevolver;
    }
}
