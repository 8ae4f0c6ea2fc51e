/*
 * Reads terms of the "ccaa" taxonomy from the local trails database, optionally only those linked
 * to one trail. getCCAAsForLocalTrail assembles the query text, runs it through DBManager and maps
 * each row to a CCAATerm, with sqlLiteral formatting the trail id.
 */
package com.cymeria.fedme.app.common.model;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.common.db.DBManager;
import com.cymeria.fedme.app.common.log.Milog;

import java.util.ArrayList;

public class CCAATerm extends Term
{
    public static final String TAX_CCAA = "ccaa";

    /**
     * A null or empty idTrail returns every ccaa term; otherwise it returns only terms with a
     * terms_senderos row for that trail. Results are distinct and sorted by name, and slug is left
     * unset.
     */
    public static ArrayList<CCAATerm> getCCAAsForLocalTrail(Application application, String idTrail) {
        MainApp app = (MainApp) application;

        ArrayList<CCAATerm> arrayDevolver = new ArrayList<CCAATerm>();

        String fieldId = "t.tid";
        String fieldTax = "t.tax";
        String fieldNombre = "t.nombre";
        String fieldIdSendero = "ts.id_sendero";

        String SELECT = String.format("SELECT DISTINCT %s, %s, %s FROM terms t LEFT OUTER JOIN terms_senderos ts ON t.tid = ts.tid",
                fieldId, fieldTax, fieldNombre);

        String WHERE = " WHERE (1 = 1)";
        // sqlLiteral quotes and escapes non-numeric ids and puts numeric ids in bare, as in
        // (ts.id_sendero = 5).
        if (idTrail != null && !idTrail.equals(""))
            WHERE += String.format(" AND (%s = %s)", fieldIdSendero, sqlLiteral(idTrail));

        WHERE += String.format(" AND (%s = '%s')", fieldTax, TAX_CCAA);

        String ORDERBY = String.format(" ORDER BY %s ASC", fieldNombre);

        String consultaFinal = SELECT + WHERE + ORDERBY;

        Milog.d(consultaFinal);

        Cursor c = DBManager.query(consultaFinal, application, app.FILE_DDBB_NAME);
        ArrayList<ArrayList<String>> resultSet = DBManager.getArrayListFromCursor(c);
        // A null result set gives an empty list.
        if (resultSet != null) {
            for (ArrayList<String> row : resultSet) {
                String tid = row.get(0);
                String tax = row.get(1);
                String nombre = row.get(2);

                CCAATerm term = new CCAATerm();
                term.termId = tid;
                term.tax = tax;
                term.name = nombre;
                arrayDevolver.add(term);
            }
        }

        return arrayDevolver;
    }

    private static String sqlLiteral(String value) {
        if (value.matches("-?\\d+"))
            return value;
        return DatabaseUtils.sqlEscapeString(value);
    }
}
