-- Schema of res/raw/senderos.db (R.raw.senderos), the database MainApp copies to getFilesDir()/senderos.db
-- (InternalStorage.checkAppDirectory). Tables and columns are those the SQL in common/model/Lap.java,
-- Trail.java and the *Term.java classes reads and writes. It ships with no laps installed: only db_info has a row.
-- Rebuild: rm -f src/main/res/raw/senderos.db && python3 -c "import sqlite3; sqlite3.connect('src/main/res/raw/senderos.db').executescript(open('src/main/db/schema.sql').read())"

-- Version of the packaged database: an installed copy with another version is replaced by the packaged one.
CREATE TABLE db_info (db_version TEXT NOT NULL);
INSERT INTO db_info (db_version) VALUES ('1');

-- Installed laps (etapas); lengths and ramps in metres, tiempo_estimado in hours.
CREATE TABLE etapas (
	id INTEGER PRIMARY KEY,
	titulo TEXT,
	denominacion TEXT,
	origen TEXT,
	destino TEXT,
	descripcion TEXT,
	id_sendero INTEGER,
	posicion INTEGER,
	longitud REAL,
	desnivel_pos REAL,
	desnivel_neg REAL,
	observaciones TEXT,
	web TEXT,
	reestric_medioam TEXT,
	wkt TEXT,
	primera_homologacion TEXT,
	fecha_renovacion TEXT,
	recorrido TEXT,
	matricula TEXT,
	tiempo_estimado REAL
);

-- Trails (senderos) of the installed laps.
CREATE TABLE senderos (
	id INTEGER PRIMARY KEY,
	titulo TEXT,
	denominacion TEXT,
	matricula TEXT,
	origen TEXT,
	destino TEXT,
	cartografia TEXT,
	folleto TEXT,
	enlaces_otros_senderos TEXT,
	num_etapas INTEGER,
	longitud REAL,
	observaciones TEXT,
	web TEXT,
	descripcion TEXT
);

-- Taxonomy terms: tax is tipoEtapa, tipoSendero, itinerario, ccaa or aspectoInteres.
CREATE TABLE terms (
	tid INTEGER NOT NULL,
	tax TEXT NOT NULL,
	nombre TEXT,
	PRIMARY KEY (tid, tax)
);

CREATE TABLE terms_etapas (
	id_etapa INTEGER NOT NULL,
	tid INTEGER NOT NULL,
	PRIMARY KEY (id_etapa, tid)
);

CREATE TABLE terms_senderos (
	id_sendero INTEGER NOT NULL,
	tid INTEGER NOT NULL,
	PRIMARY KEY (id_sendero, tid)
);

-- Resources of a post (lap); tipo 1 = base map (.tpk file kept in the external cache dir).
CREATE TABLE recursos (
	id_recurso INTEGER,
	id_post INTEGER NOT NULL,
	titulo TEXT,
	tipo INTEGER,
	nombre_fichero TEXT,
	url TEXT,
	PRIMARY KEY (id_recurso, id_post)
);
