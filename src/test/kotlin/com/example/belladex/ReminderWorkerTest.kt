/*
 * Runs ReminderWorker directly, without scheduling it, over a seed of two bills and two deadlines,
 * and reads the posted notifications from the Robolectric shadow of NotificationManager. Only Enel
 * is meant to qualify: it is due in 2 days with a 3-day reminder. The direct-debit bill, the paid
 * bill and the deadline 10 days away with a 7-day reminder should stay silent.
 */
package com.example.belladex

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.Notification
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.DeadlineCategory
import com.example.belladex.data.local.entity.DeadlineEntity
import com.example.belladex.data.local.entity.UtilityType
import com.example.belladex.service.notification.ReminderWorker
import com.example.belladex.ui.components.dateLabel
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderWorkerTest {
    private val today = LocalDate.now()

    @get:Rule val seed = Seed {
        repository.saveBill(BillEntity(propertyId = 1, utilityType = UtilityType.LUCE, providerName = "Enel", amountCents = 4_000,
            dueDate = today.plusDays(2), reminderDaysBefore = 3))
        repository.saveBill(BillEntity(propertyId = 1, utilityType = UtilityType.GAS, providerName = "Domiciliata", amountCents = 4_000,
            dueDate = today, directDebit = true))
        repository.saveBill(BillEntity(propertyId = 1, utilityType = UtilityType.ACQUA, providerName = "Pagata", amountCents = 4_000,
            dueDate = today, isPaid = true, paidDate = today))
        repository.saveDeadline(DeadlineEntity(propertyId = null, title = "Lontana", category = DeadlineCategory.ALTRO,
            dueDate = today.plusDays(10), reminderDaysBefore = 7))
    }

    /**
     * doWork is a suspend function, so runBlocking runs it to completion and returns its Result.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<ReminderWorker>(context).build().doWork() }
    private fun notifications(): List<Notification> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun notifiesEachItemInItsWindowOncePerDueDate() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val posted = notifications().single()
        assertEquals("Enel", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Scade il ${dateLabel(today.plusDays(2))}", posted.extras.getString(Notification.EXTRA_TEXT))
        // A second run on the same day must not repeat the notification for the same due date.
        runWorker()
        assertEquals(1, notifications().size)
    }

    @Test
    fun postsNothingWithoutThePermission() {
        shadowOf(context as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A missing permission still ends in success; the worker simply posts nothing.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(0, notifications().size)
    }
}
