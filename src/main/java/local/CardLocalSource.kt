/*
 * Persists one SDK instance's card state in a database and a preferences file whose names carry
 * the instance id, so instances with different ids keep separate stores. Cards come in through
 * saveCards after a sync and are flagged by markDelivered. They leave through deleteCards, which
 * queues their ids until removeDeletedIds confirms the report. Stats queue through addStat until
 * removeStats drops the rows sent. Multi-step writes go through inTransaction, so a failure part
 * way leaves the tables as they were.
 */
package local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import helper.CardUtils
import model.Card
import org.json.JSONObject
import repository.CardConfig
import sdk.SdkInstance

/**
 * What the cards module keeps on the device for one SDK instance: the cards, the ids of deleted
 * cards not yet reported and the card stats not yet sent (SQLite), and the last stats sync time and
 * the config the server sent (SharedPreferences).
 */
class CardLocalSource(context: Context, sdkInstance: SdkInstance) {

    private val instanceId = sdkInstance.instanceMeta.instanceId

    private val database = CardDatabase(context, "cards_$instanceId.db")

    private val preferences = context.getSharedPreferences("cards_$instanceId", Context.MODE_PRIVATE)

    /**
     * Reads every stored card in insertion order and decodes the metadata from its JSON text;
     * delivered is stored as 1 or 0.
     */
    fun getCards(): List<Card> =
        database.readableDatabase.rawQuery(
            "SELECT id, category, metadata, expires_at, delivered FROM cards ORDER BY rowid", null
        ).use { cursor ->
            val cards = mutableListOf<Card>()
            while (cursor.moveToNext()) {
                cards.add(
                    Card(
                        cursor.getString(0),
                        cursor.getString(1),
                        CardUtils.toMap(JSONObject(cursor.getString(2))),
                        cursor.getLong(3),
                        cursor.getInt(4) == 1
                    )
                )
            }
            cards
        }

    /**
     * Keeps exactly [cards], less those deleted and not yet reported; an unchanged card keeps its
     * delivered mark. Returns true when a card was added, changed or removed.
     */
    fun saveCards(cards: List<Card>): Boolean = inTransaction { db ->
        val stored = getCards().associateBy { it.id }
        // Cards deleted locally but not yet reported are dropped from the server's list, so a sync
        // cannot bring them back.
        val deleted = getDeletedIds().toSet()
        val incoming = cards.filter { it.id !in deleted }
        var changed = false
        for (card in incoming) {
            // Both sides are compared with delivered forced to false, so a card equal in every
            // other field is skipped and keeps its stored mark. A new or changed card is written
            // with delivered 0 and will be delivered again.
            if (stored[card.id]?.copy(delivered = false) == card.copy(delivered = false)) continue
            changed = true
            val values = ContentValues()
            values.put("id", card.id)
            values.put("category", card.category)
            values.put("metadata", JSONObject(card.metadata).toString())
            values.put("expires_at", card.expiresAt)
            values.put("delivered", 0)
            // CONFLICT_REPLACE overwrites the row that has the same id primary key.
            db.insertWithOnConflict("cards", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
        // Stored cards absent from the filtered list are deleted without being queued in
        // deleted_cards. Example: stored {A, B} and incoming {B, C} insert C, remove A and return
        // true.
        val removed = stored.keys - incoming.map { it.id }.toSet()
        removed.forEach { db.delete("cards", "id = ?", arrayOf(it)) }
        changed || removed.isNotEmpty()
    }

    /**
     * Ids with no stored card update no row.
     */
    fun markDelivered(ids: List<String>) = inTransaction { db ->
        val values = ContentValues()
        values.put("delivered", 1)
        ids.forEach { db.update("cards", values, "id = ?", arrayOf(it)) }
    }

    /**
     * Removes the cards and queues their ids to be reported as deleted.
     */
    fun deleteCards(ids: List<String>) = inTransaction { db ->
        ids.forEach {
            db.delete("cards", "id = ?", arrayOf(it))
            val values = ContentValues()
            values.put("id", it)
            // CONFLICT_IGNORE keeps one queued entry per id, so deleting an id twice queues it
            // once; the id is queued even when no card row existed.
            db.insertWithOnConflict("deleted_cards", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    fun getDeletedIds(): List<String> =
        database.readableDatabase.rawQuery("SELECT id FROM deleted_cards ORDER BY rowid", null)
            .use { cursor ->
                val ids = mutableListOf<String>()
                while (cursor.moveToNext()) ids.add(cursor.getString(0))
                ids
            }

    /**
     * Only the given ids are removed, so ids queued after they were read stay for the next report.
     */
    fun removeDeletedIds(ids: List<String>) = inTransaction { db ->
        ids.forEach { db.delete("deleted_cards", "id = ?", arrayOf(it)) }
    }

    /**
     * Appends one stat row outside any transaction; the implicit rowid it gets becomes the key
     * that getStats returns.
     */
    fun addStat(event: String, cardId: String, properties: Map<String, Any?>, time: Long) {
        val values = ContentValues()
        values.put("event", event)
        values.put("card_id", cardId)
        values.put("properties", JSONObject(properties).toString())
        values.put("time", time)
        database.writableDatabase.insert("stats", null, values)
    }

    /**
     * The stats not yet sent, by row id.
     */
    fun getStats(): Map<Long, JSONObject> =
        database.readableDatabase.rawQuery(
            "SELECT rowid, event, card_id, properties, time FROM stats ORDER BY rowid", null
        ).use { cursor ->
            val stats = LinkedHashMap<Long, JSONObject>()
            while (cursor.moveToNext()) {
                // Each row becomes the JSON object sent to the server, keyed by rowid so that
                // removeStats can delete exactly the rows read.
                stats[cursor.getLong(0)] = JSONObject()
                    .put("event", cursor.getString(1))
                    .put("cardId", cursor.getString(2))
                    .put("properties", JSONObject(cursor.getString(3)))
                    .put("time", cursor.getLong(4))
            }
            stats
        }

    /**
     * Deletes by rowid, so stats added after getStats ran are kept for the next send.
     */
    fun removeStats(rowIds: Collection<Long>) = inTransaction { db ->
        rowIds.forEach { db.delete("stats", "rowid = ?", arrayOf(it.toString())) }
    }

    fun getLastStatsSyncTime(): Long = preferences.getLong(KEY_LAST_STATS_SYNC_TIME, 0L)

    fun setLastStatsSyncTime(time: Long) {
        preferences.edit().putLong(KEY_LAST_STATS_SYNC_TIME, time).apply()
    }

    /**
     * Until a config is saved, the module counts as enabled with the default interval.
     */
    fun getConfig() = CardConfig(
        preferences.getBoolean(KEY_ENABLED, true),
        preferences.getLong(KEY_STATS_SYNC_INTERVAL, CardConfig.DEFAULT_STATS_SYNC_INTERVAL)
    )

    fun saveConfig(config: CardConfig) {
        preferences.edit()
            .putBoolean(KEY_ENABLED, config.isEnabled)
            .putLong(KEY_STATS_SYNC_INTERVAL, config.getStatsSyncInterval())
            .apply()
    }

    /**
     * Runs block in one transaction on the writable database. The transaction commits only when
     * block returns; an exception rolls everything back and propagates.
     */
    private fun <T> inTransaction(block: (SQLiteDatabase) -> T): T {
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            val result = block(db)
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    private class CardDatabase(context: Context, name: String) :
        SQLiteOpenHelper(context, name, null, 1) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE cards (id TEXT PRIMARY KEY, category TEXT NOT NULL, " +
                    "metadata TEXT NOT NULL, expires_at INTEGER NOT NULL, delivered INTEGER NOT NULL)"
            )
            db.execSQL("CREATE TABLE deleted_cards (id TEXT PRIMARY KEY)")
            // stats declares no key, so its rows are addressed by SQLite's implicit rowid.
            db.execSQL(
                "CREATE TABLE stats (event TEXT NOT NULL, card_id TEXT NOT NULL, " +
                    "properties TEXT NOT NULL, time INTEGER NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    private companion object {
        const val KEY_LAST_STATS_SYNC_TIME = "last_stats_sync_time"
        const val KEY_ENABLED = "enabled"
        const val KEY_STATS_SYNC_INTERVAL = "stats_sync_interval"
    }
}
