/*
 * Holds the shared storage objects built from one Context; attachment storage is made at once,
 * while the database is built only when the repository or backup is first used.
 */
package com.example.belladex

import android.content.Context
import com.example.belladex.data.local.AppDatabase
import com.example.belladex.data.repository.CasaRepository
import com.example.belladex.data.storage.AttachmentStorage
import com.example.belladex.data.storage.BackupStorage

/**
 * Minimal dependency container.
 */
class AppContainer(context: Context) {
    private val database by lazy { AppDatabase.open(context) }
    val attachments = AttachmentStorage(context)
    val repository by lazy { CasaRepository(database, attachments) }
    val backup by lazy { BackupStorage(context, database, attachments) }
}
