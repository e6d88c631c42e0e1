/*
 * Unit tests for three routines that need no UI: compareBills against the year before, writeCsv
 * for report rows, and BillParser on bill text. The bill helper builds Enel electricity bills
 * whose period runs from 1 January to 28 February of the given year and that fall due on 20 March.
 * Two calls a year apart therefore make a matching pair unless one argument is changed.
 */
package com.example.belladex

import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.ConsumptionUnit
import com.example.belladex.data.local.entity.UtilityType
import com.example.belladex.data.storage.writeCsv
import com.example.belladex.domain.analytics.compareBills
import com.example.belladex.domain.model.ReportRow
import com.example.belladex.domain.parser.BillParser
import com.example.belladex.domain.parser.Confidence
import java.io.StringWriter
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The plain rules the jobs rest on: bill comparison, CSV cells, bill reading. */
class RulesTest {
    /**
     * Defaults to kWh and property 1; cents and consumption may be null so that missing values can
     * be tested.
     */
    private fun bill(year: Int, cents: Long?, consumption: Double?, unit: ConsumptionUnit? = ConsumptionUnit.kWh, property: Long = 1) = BillEntity(
        propertyId = property, utilityType = UtilityType.LUCE, providerName = "Enel", amountCents = cents, consumptionValue = consumption,
        consumptionUnit = unit, periodStart = LocalDate.of(year, 1, 1), periodEnd = LocalDate.of(year, 2, 28), dueDate = LocalDate.of(year, 3, 20),
    )

    @Test
    fun comparisonNeedsExactlyOneMatchingBillAYearEarlier() {
        val current = bill(2025, 12_500, 100.0)
        // Each null case removes one condition in turn: the list holds only the bill itself, there
        // are two candidates a year earlier, the property differs, the unit differs, the period
        // end is missing, or the consumption is NaN.
        assertNull(compareBills(current, listOf(current)))
        assertNull(compareBills(current, listOf(current, bill(2024, 10_000, 100.0), bill(2024, 9_000, 90.0))))
        assertNull(compareBills(current, listOf(bill(2024, 10_000, 100.0, property = 2))))
        assertNull(compareBills(current, listOf(bill(2024, 10_000, 100.0, ConsumptionUnit.Smc))))
        assertNull(compareBills(current.copy(periodEnd = null), listOf(bill(2024, 10_000, 100.0))))
        assertNull(compareBills(current, listOf(bill(2024, 10_000, Double.NaN))))
    }

    @Test
    fun anomalyAtAQuarterMoreSpendingWithConsumptionWithinATenth() {
        val previous = bill(2024, 10_000, 100.0)
        // 12,500 against 10,000 cents is a 25% rise in spending, while consumption moves from 100
        // to 110, a 10% rise, which counts as an anomaly.
        val anomaly = compareBills(bill(2025, 12_500, 110.0), listOf(previous))!!
        assertEquals(25.0, anomaly.spendingChangePercent!!, 1e-9)
        assertTrue(anomaly.anomaly)
        // 12,499 cents is a 24.99% rise, just under the threshold. 111 against 100 is an 11% rise
        // in consumption, so that higher spending is not an anomaly.
        assertFalse(compareBills(bill(2025, 12_499, 100.0), listOf(previous))!!.anomaly)
        assertFalse(compareBills(bill(2025, 20_000, 111.0), listOf(previous))!!.anomaly)
        // Without a previous amount there is no spending change, and no anomaly.
        val noAmount = compareBills(bill(2025, 20_000, 100.0), listOf(bill(2024, null, 100.0)))!!
        assertNull(noAmount.spendingChangePercent)
        assertFalse(noAmount.anomaly)
    }

    @Test
    fun consumptionAlertFromAQuarterMoreAndOnlyWithAPreviousConsumption() {
        val previous = bill(2024, 10_000, 100.0)
        // 125 against 100 is a 25% rise in consumption, enough for the alert; 124.9 is a 24.9%
        // rise and stays below it.
        val alert = compareBills(bill(2025, 10_000, 125.0), listOf(previous))!!
        assertTrue(alert.consumptionAlert)
        assertEquals(25.0, alert.consumptionChangePercent!!, 1e-9)
        assertFalse(compareBills(bill(2025, 10_000, 124.9), listOf(previous))!!.consumptionAlert)
        // A previous consumption of zero gives no percentage, because it would divide by zero, and
        // so no alert.
        val fromZero = compareBills(bill(2025, 10_000, 50.0), listOf(bill(2024, 10_000, 0.0)))!!
        assertFalse(fromZero.consumptionAlert)
        assertNull(fromZero.consumptionChangePercent)
    }

    @Test
    fun csvQuotesCellsGuardsFormulasAndEndsRowsWithCrLf() {
        val out = StringWriter()
        // ReportRow takes amount, due date and completion before the optional period, consumption
        // and unit, while the CSV places the period and consumption before the due date.
        out.writeCsv(listOf(
            ReportRow("Casa \"blu\"", "Luce", "+39 bolletta", 123_456, LocalDate.of(2025, 3, 1), true,
                LocalDate.of(2025, 1, 1), LocalDate.of(2025, 2, 28), 12.50, "kWh"),
            ReportRow("Box", "Altro", "  @nota", null, LocalDate.of(2025, 4, 1), false),
        ))
        // Text cells are quoted and inner quotes doubled. Text starting with + or with spaces
        // before @ gets a leading apostrophe. 123,456 cents become 1234.56, and 12.50 is written
        // as 12.5. Null cells are empty, the flag becomes Sì or No, and each row ends with CRLF.
        assertEquals(
            "Immobile,Categoria,Titolo,Importo EUR,Dal,Al,Consumo,Unità,Scadenza,Completata\r\n" +
                "\"Casa \"\"blu\"\"\",\"Luce\",\"'+39 bolletta\",1234.56,2025-01-01,2025-02-28,12.5,\"kWh\",2025-03-01,Sì\r\n" +
                "\"Box\",\"Altro\",\"'  @nota\",,,,,,2025-04-01,No\r\n",
            out.toString(),
        )
    }

    @Test
    fun parserReadsAmountsInBothFormsAndRefusesLongerDecimals() {
        // In Italian number format a dot groups thousands and a comma marks decimals, so 1.234,56
        // is 123,456 cents, and 87,45 without grouping is 8,745.
        assertEquals(123_456L, BillParser.parse("Totale da pagare: € 1.234,56").detectedAmountCents)
        assertEquals(8_745L, BillParser.parse("IMPORTO TOTALE 87,45").detectedAmountCents)
        // Three decimal digits are refused, and a bare Totale label is not taken as an amount
        // label.
        assertNull(BillParser.parse("Da pagare 87,456").detectedAmountCents)
        assertNull(BillParser.parse("Totale 87,45").detectedAmountCents)
    }

    @Test
    fun parserDatesAreStrictAndPeriodsComeInOrderedUniquePairs() {
        // Day and month may be single digits separated by dots. 31/02 is not a real date and
        // yields null rather than a rolled-over day.
        assertEquals(LocalDate.of(2025, 3, 5), BillParser.parse("Scadenza: 5.3.2025").detectedDueDate)
        assertNull(BillParser.parse("Data di scadenza 31/02/2025").detectedDueDate)
        val period = BillParser.parse("Periodo di fatturazione: dal 01/01/2025 al 28/02/2025")
        assertEquals(LocalDate.of(2025, 1, 1), period.detectedPeriodStart)
        assertEquals(LocalDate.of(2025, 2, 28), period.detectedPeriodEnd)
        // A period whose start comes after its end is dropped, and two different periods in one
        // text leave both ends unset.
        assertNull(BillParser.parse("Periodo di fatturazione: dal 01/03/2025 al 28/02/2025").detectedPeriodStart)
        val two = BillParser.parse("Periodo di consumo 01/01/2025 - 31/01/2025\nPeriodo di consumo 01/02/2025 - 28/02/2025")
        assertNull(two.detectedPeriodStart)
        assertNull(two.detectedPeriodEnd)
    }

    @Test
    fun parserUnitsWinOverKeywordsAndSetConfidence() {
        // The Smc unit decides GAS even though the text also names electricity, and the provider
        // name loses its trailing space.
        val gas = BillParser.parse("Energia elettrica\nConsumo fatturato: 1.234,5 Smc\nFornitore: Gas Nord \nDa pagare 10,00\nScadenza 01/02/2025")
        assertEquals(UtilityType.GAS, gas.detectedUtilityType)
        assertEquals(1234.5, gas.detectedConsumption!!, 1e-9)
        assertEquals("Gas Nord", gas.detectedProvider)
        assertEquals(Confidence.HIGH, gas.confidence)
        assertEquals(UtilityType.ACQUA, BillParser.parse("Consumo 12 m³").detectedUtilityType)
        assertEquals(UtilityType.RIFIUTI_TARI, BillParser.parse("Avviso TARI 2025").detectedUtilityType)
        // A text holding only a billing period gives MEDIUM, and one with only a utility keyword
        // gives LOW.
        assertEquals(Confidence.MEDIUM, BillParser.parse("Periodo di riferimento 01/01/2025 - 31/03/2025").confidence)
        assertEquals(Confidence.LOW, BillParser.parse("servizio idrico").confidence)
    }
}
