/*
 * Defines the Room database of properties, bills and deadlines at schema version 4, and how older
 * files reach it. A version 1 file held immobili and documenti; the first migration creates the
 * new tables, copies every row across with its id kept, splits documents into bills or deadlines
 * by category, then drops the old tables. Later migrations only add columns and an index, and open
 * seeds one property in a newly created file.
 */
package com.example.belladex.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.belladex.data.local.converter.DateConverter
import com.example.belladex.data.local.dao.CasaDao
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.DeadlineEntity
import com.example.belladex.data.local.entity.PropertyEntity

@Database(entities = [PropertyEntity::class, BillEntity::class, DeadlineEntity::class],
    version = 4, exportSchema = true)
@TypeConverters(DateConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun casaDao(): CasaDao

    companion object {
        /**
         * Ids are copied unchanged, so the immobile values in documenti stay valid as propertyId,
         * and chiuso becomes isPaid or isCompleted.
         */
        internal val migration1To2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""CREATE TABLE properties (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL,
                    address TEXT, type TEXT NOT NULL, notes TEXT)""")
                db.execSQL("CREATE UNIQUE INDEX index_properties_name ON properties(name)")
                db.execSQL("""CREATE TABLE bills (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, propertyId INTEGER NOT NULL,
                    utilityType TEXT NOT NULL, providerName TEXT NOT NULL, amountCents INTEGER,
                    consumptionValue REAL, consumptionUnit TEXT, periodStart TEXT, periodEnd TEXT,
                    dueDate TEXT NOT NULL, isPaid INTEGER NOT NULL, paidDate TEXT, attachmentPath TEXT, notes TEXT,
                    FOREIGN KEY(propertyId) REFERENCES properties(id) ON UPDATE NO ACTION ON DELETE NO ACTION)""")
                db.execSQL("CREATE INDEX index_bills_propertyId ON bills(propertyId)")
                db.execSQL("""CREATE TABLE deadlines (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, propertyId INTEGER,
                    title TEXT NOT NULL, category TEXT NOT NULL, dueDate TEXT NOT NULL, recurrenceMonths INTEGER,
                    estimatedAmountCents INTEGER, reminderDaysBefore INTEGER NOT NULL, isCompleted INTEGER NOT NULL,
                    attachmentPath TEXT, notes TEXT, purchaseDate TEXT,
                    FOREIGN KEY(propertyId) REFERENCES properties(id) ON UPDATE NO ACTION ON DELETE NO ACTION)""")
                db.execSQL("CREATE INDEX index_deadlines_propertyId ON deadlines(propertyId)")
                // The type comes from the name, ignoring case: 'Prima Casa' lowers to 'prima casa'
                // and becomes PRIMA_CASA, and any other name becomes ALTRO. Properties are filled
                // first so the copied propertyId values name rows that exist.
                db.execSQL("""INSERT INTO properties(id,name,type)
                    SELECT id,nome,CASE lower(nome) WHEN 'prima casa' THEN 'PRIMA_CASA'
                    WHEN 'seconda casa' THEN 'SECONDA_CASA' ELSE 'ALTRO' END FROM immobili""")
                // Only the five listed categories, matched case-sensitively, become bills: 'Gas'
                // becomes GAS with unit Smc when consumo is set, 'TARI' becomes RIFIUTI_TARI, and
                // 'Internet' gets no unit. A lower-case 'gas' falls to the deadline insert below
                // as ALTRO.
                db.execSQL("""INSERT INTO bills(id,propertyId,utilityType,providerName,amountCents,
                    consumptionValue,consumptionUnit,periodStart,periodEnd,dueDate,isPaid,attachmentPath)
                    SELECT id,immobile,CASE WHEN categoria='TARI' THEN 'RIFIUTI_TARI' ELSE upper(categoria) END,
                    titolo,centesimi,consumo,
                    CASE WHEN consumo IS NULL THEN NULL WHEN categoria='Luce' THEN 'kWh'
                         WHEN categoria='Gas' THEN 'Smc' WHEN categoria='Acqua' THEN 'm3' END,
                    dal,al,scadenza,chiuso,allegato FROM documenti
                    WHERE categoria IN ('Luce','Gas','Acqua','Internet','TARI')""")
                // Every other category, a NULL categoria included, becomes a deadline with a 7-day
                // reminder (NULL maps to ALTRO). The note needs al, and is NULL if dal is NULL.
                // For Garanzia, dal becomes purchaseDate.
                db.execSQL("""INSERT INTO deadlines(id,propertyId,title,category,dueDate,estimatedAmountCents,
                    reminderDaysBefore,isCompleted,attachmentPath,notes,purchaseDate)
                    SELECT id,immobile,titolo,
                    CASE categoria WHEN 'IMU' THEN 'TASSA_CASA' WHEN 'Caldaia' THEN 'MANUTENZIONE'
                    WHEN 'Manutenzione' THEN 'MANUTENZIONE' WHEN 'Assicurazione' THEN 'ASSICURAZIONE'
                    WHEN 'Garanzia' THEN 'GARANZIA' ELSE 'ALTRO' END,
                    scadenza,centesimi,7,chiuso,allegato,
                    CASE WHEN al IS NOT NULL THEN 'Periodo: ' || dal || ' – ' || al END,
                    CASE WHEN categoria='Garanzia' THEN dal END FROM documenti
                    WHERE categoria IS NULL OR categoria NOT IN ('Luce','Gas','Acqua','Internet','TARI')""")
                // The old tables are dropped only after both inserts, since each of them reads
                // documenti.
                db.execSQL("DROP TABLE documenti")
                db.execSQL("DROP TABLE immobili")
            }
        }

        internal val migration2To3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing deadlines get a NULL link, so each starts out following no earlier
                // occurrence.
                db.execSQL("ALTER TABLE deadlines ADD COLUMN previousOccurrenceId INTEGER")
                // The unique index lets at most one deadline follow a given one, while SQLite lets
                // any number of rows share NULL.
                db.execSQL("CREATE UNIQUE INDEX index_deadlines_previousOccurrenceId ON deadlines(previousOccurrenceId)")
            }
        }

        internal val migration3To4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing bills get directDebit 0 and reminderDaysBefore 3 from these column
                // defaults.
                db.execSQL("ALTER TABLE bills ADD COLUMN directDebit INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE bills ADD COLUMN reminderDaysBefore INTEGER NOT NULL DEFAULT 3")
            }
        }

        /**
         * A file at version 1, 2 or 3 is upgraded step by step through the matching migrations;
         * Room refuses to open a file whose start version has no path here.
         */
        fun open(context: Context): AppDatabase = Room.databaseBuilder(
            context, AppDatabase::class.java, "casa.db",
        ).addMigrations(migration1To2, migration2To3, migration3To4).addCallback(object : RoomDatabase.Callback() {
            // Runs only when the file is created new, not after a migration, so a fresh install
            // starts with one PRIMA_CASA property while an upgraded file keeps its copied ones.
            override fun onCreate(db: SupportSQLiteDatabase) {
                db.execSQL("INSERT INTO properties(name,type) VALUES ('Prima casa','PRIMA_CASA')")
            }
        }).build()
    }
}
