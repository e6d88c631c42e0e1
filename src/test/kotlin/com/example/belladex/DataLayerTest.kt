package com.example.belladex

import android.database.sqlite.SQLiteDatabase
import com.example.belladex.data.local.AppDatabase
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.ConsumptionUnit
import com.example.belladex.data.local.entity.DeadlineCategory
import com.example.belladex.data.local.entity.DeadlineEntity
import com.example.belladex.data.local.entity.PropertyEntity
import com.example.belladex.data.local.entity.PropertyType
import com.example.belladex.data.local.entity.UtilityType
import com.example.belladex.data.repository.CasaRepository
import com.example.belladex.data.storage.AppPreferences
import com.example.belladex.data.storage.AttachmentStorage
import com.example.belladex.data.storage.PasswordChangeResult
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @Test
    fun migratesAVersion1DatabaseToVersion4() {
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("casa.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE immobili (id INTEGER PRIMARY KEY, nome TEXT NOT NULL)")
            db.execSQL("""CREATE TABLE documenti (id INTEGER PRIMARY KEY, immobile INTEGER, categoria TEXT, titolo TEXT NOT NULL,
                centesimi INTEGER, consumo REAL, dal TEXT, al TEXT, scadenza TEXT NOT NULL, chiuso INTEGER NOT NULL, allegato TEXT)""")
            db.execSQL("INSERT INTO immobili VALUES (1, 'Prima Casa'), (2, 'Mansarda')")
            db.execSQL("""INSERT INTO documenti VALUES
                (1, 1, 'Luce', 'Enel', 4500, 120.5, '2020-01-01', '2020-02-29', '2020-03-15', 1, NULL),
                (2, 2, 'TARI', 'Comune', 20000, NULL, NULL, NULL, '2020-06-30', 0, NULL),
                (3, 1, 'IMU', 'Acconto IMU', 30000, NULL, NULL, NULL, '2020-06-16', 0, NULL),
                (4, 2, 'Garanzia', 'Frigorifero', NULL, NULL, '2019-05-01', '2021-05-01', '2021-05-01', 0, NULL),
                (5, 1, NULL, 'Senza categoria', NULL, NULL, NULL, NULL, '2020-01-01', 0, NULL)""")
            db.version = 1
        }
        // The first open runs migrations 1→2→3→4 and Room's schema check.
        assertEquals(listOf(PropertyEntity(1, "Prima Casa", type = PropertyType.PRIMA_CASA), PropertyEntity(2, "Mansarda")),
            query { observeProperties().first() })
        assertEquals(listOf(
            BillEntity(1, 1, UtilityType.LUCE, "Enel", 4500, 120.5, ConsumptionUnit.kWh, LocalDate.of(2020, 1, 1), LocalDate.of(2020, 2, 29),
                LocalDate.of(2020, 3, 15), isPaid = true),
            BillEntity(2, 2, UtilityType.RIFIUTI_TARI, "Comune", 20000, dueDate = LocalDate.of(2020, 6, 30)),
        ), storedBills().sortedBy { it.id })
        // The row whose categoria is NULL becomes an ALTRO deadline.
        assertEquals(listOf(
            DeadlineEntity(3, 1, "Acconto IMU", DeadlineCategory.TASSA_CASA, LocalDate.of(2020, 6, 16), estimatedAmountCents = 30000),
            DeadlineEntity(4, 2, "Frigorifero", DeadlineCategory.GARANZIA, LocalDate.of(2021, 5, 1),
                notes = "Periodo: 2019-05-01 – 2021-05-01", purchaseDate = LocalDate.of(2019, 5, 1)),
            DeadlineEntity(5, 1, "Senza categoria", DeadlineCategory.ALTRO, LocalDate.of(2020, 1, 1)),
        ), storedDeadlines().sortedBy { it.id })
    }

    private fun <T> withRepository(block: suspend CasaRepository.() -> T): T {
        val database = AppDatabase.open(context)
        try { return runBlocking { CasaRepository(database, AttachmentStorage(context)).block() } } finally { database.close() }
    }

    @Test
    fun aPropertyIsDeletedOnlyWhenNothingRefersToIt() = withRepository {
        val house = saveProperty(PropertyEntity(name = "Garage"))
        val bill = saveBill(BillEntity(propertyId = house, utilityType = UtilityType.LUCE, providerName = "Enel", amountCents = null, dueDate = LocalDate.now()))
        assertFalse(deleteEmptyProperty(house))
        deleteBill(bill)
        assertTrue(deleteEmptyProperty(house))
    }

    @Test
    fun completingARecurringDeadlineMakesOneNextOccurrence() = withRepository {
        val id = saveDeadline(DeadlineEntity(propertyId = null, title = "Canone", category = DeadlineCategory.ALTRO,
            dueDate = LocalDate.of(2025, 1, 31), recurrenceMonths = 1, attachmentPath = null))
        setDeadlineCompleted(id, true)
        setDeadlineCompleted(id, false)
        setDeadlineCompleted(id, true)
        val next = storedDeadlines().single { it.id != id }
        assertEquals(LocalDate.of(2025, 2, 28), next.dueDate)
        assertEquals(id, next.previousOccurrenceId)
        assertFalse(next.isCompleted)
        // Deleting the first links nothing before the next one.
        deleteDeadline(id)
        assertNull(storedDeadlines().single().previousOccurrenceId)
    }

    @Test
    fun passwordSetVerifiedChangedOnlyWithTheCurrentOneAndRemoved() = runBlocking {
        val preferences = AppPreferences(context)
        preferences.setPassword("segreta123")
        assertTrue(preferences.verifyPassword("segreta123"))
        assertFalse(preferences.verifyPassword("segreta124"))
        assertEquals(PasswordChangeResult.WrongCurrentPassword, preferences.changePassword("sbagliata", "nuovaPass1"))
        assertEquals(PasswordChangeResult.WeakNewPassword, preferences.changePassword("segreta123", "        "))
        assertEquals(PasswordChangeResult.Success, preferences.changePassword("segreta123", "nuovaPass1"))
        assertTrue(preferences.verifyPassword("nuovaPass1"))
        assertEquals(PasswordChangeResult.WrongCurrentPassword, preferences.removePassword("segreta123"))
        assertEquals(PasswordChangeResult.Success, preferences.removePassword("nuovaPass1"))
        assertFalse(preferences.hasPassword)
    }
}
