/*
 * Runs a daily background job that posts one notification for each unpaid bill or open deadline
 * whose reminder window has started, then records each posted item so it is not notified again.
 * schedule registers the job under a unique name. Each run of doWork checks that notifications are
 * allowed, ensures the channel exists, takes one snapshot of bills and deadlines from the
 * database, and skips items already stored in the "reminders" preferences. Each key contains the
 * item id and its due date, so moving a due date creates a new key and a new notification.
 */
package com.example.belladex.service.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.belladex.data.local.AppDatabase
import com.example.belladex.ui.CasaActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

class ReminderWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // POST_NOTIFICATIONS non può essere chiesta in background, quindi si rispetta
        // il rifiuto dell'utente invece di insistere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            applicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Returning success instead of failure or retry keeps the periodic schedule running,
            // so the next daily run checks again.
            return Result.success()
        }
        val compat = NotificationManagerCompat.from(applicationContext)
        if (!compat.areNotificationsEnabled()) {
            return Result.success()
        }

        // Creating a channel whose id already exists does not reset the user's settings for it, so
        // this is safe to repeat on every run.
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Scadenze domestiche",
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )

        val today = LocalDate.now()
        val database = AppDatabase.open(applicationContext)
        val dueItems = try {
            val dao = database.casaDao()
            // first() reads only the current value of the flow, then stops collecting.
            val bills = dao.observeBills(null).first()
                .filter {
                    // For example, a bill due on the 10th with reminderDaysBefore 3 matches from
                    // the 7th through the 10th. Bills that are overdue, paid or on direct debit
                    // never match.
                    !it.isPaid && !it.directDebit &&
                        !it.dueDate.isBefore(today) &&
                        !it.dueDate.isAfter(today.plusDays(it.reminderDaysBefore.toLong()))
                }
                .map { Triple("bill-${it.id}-${it.dueDate}", it.providerName, it.dueDate) }
            // Each item becomes a (key, title, due date) triple. The bill and deadline prefixes
            // stop equal ids from the two tables sharing a key.
            bills + dao.observeDeadlines(null).first()
                .filter {
                    !it.isCompleted &&
                        !it.dueDate.isBefore(today) &&
                        !it.dueDate.isAfter(today.plusDays(it.reminderDaysBefore.toLong()))
                }
                .map { Triple("deadline-${it.id}-${it.dueDate}", it.title, it.dueDate) }
        } finally {
            // The database is closed even when a query throws. The exception then leaves doWork.
            database.close()
        }

        val remindersPreferences = applicationContext
            .getSharedPreferences("reminders", Context.MODE_PRIVATE)
        val openIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            Intent(applicationContext, CasaActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // A stored key means this item was already notified for this due date, so each item is
        // notified at most once per due date.
        dueItems
            .filterNot { (key, _, _) -> remindersPreferences.contains(key) }
            .forEach { (key, title, dueDate) ->
                val dueText = if (dueDate == today) {
                    "Scade oggi"
                } else {
                    "Scade il ${dueDate.format(DateTimeFormatter.ofPattern("dd/MM/uuuu"))}"
                }
                val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(dueText)
                    .setContentIntent(openIntent)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .build()
                // The item key is the tag and the id is always 1, so each item gets its own
                // notification.
                compat.notify(key, 1, notification)
                remindersPreferences.edit().putBoolean(key, true).apply()
            }
        return Result.success()
    }

    companion object {
        private const val CHANNEL = "home-reminders"

        /**
         * KEEP leaves an already scheduled job untouched, so calling schedule again does not
         * restart the one-day period.
         */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "home-reminders",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(ReminderWorker::class.java, 1, TimeUnit.DAYS).build(),
            )
        }
    }
}
