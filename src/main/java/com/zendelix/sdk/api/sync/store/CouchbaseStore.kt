/*
 * Persists a sync engine's local state in one Couchbase Lite database and answers the
 * SyncEngineStore calls against it. Synced objects, media, blobs, settings, a key-value cache, two
 * id-timestamp caches and a FIFO queue all live as documents in the default collection, told apart
 * by a "type" property; objects also carry a "state" that moves between NEW, UPDATED, SYNCED and
 * DELETED. Object JSON is converted by Jackson into nested dictionaries, while media and blob
 * bytes go to files in a local media directory, with the file URI kept in "dataUri" and the owning
 * object named in "parentId". Objects are soft-deleted by default: they get a DELETED state and a
 * two-day expiration, which restore can undo and which compactDb or the library's own expiry later
 * finishes. Database errors are printed and turned into false, null or empty results rather than
 * thrown.
 */
package com.zendelix.sdk.api.sync.store

import android.content.Context
import android.net.Uri
import androidx.core.util.Pair
import com.couchbase.lite.ArrayExpression
import com.couchbase.lite.ArrayFunction
import com.couchbase.lite.BuilderQuery
import com.couchbase.lite.CouchbaseLite
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseConfiguration
import com.couchbase.lite.Document
import com.couchbase.lite.Expression
import com.couchbase.lite.Function
import com.couchbase.lite.LogDomain
import com.couchbase.lite.LogLevel
import com.couchbase.lite.MaintenanceType
import com.couchbase.lite.Meta
import com.couchbase.lite.MutableDocument
import com.couchbase.lite.Ordering
import com.couchbase.lite.Query
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.Result
import com.couchbase.lite.Select
import com.couchbase.lite.SelectResult
import com.couchbase.lite.UnitOfWork
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.api.sync.store.queue.FifoQueue
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Every kind of record shares the database's default collection, and queries select by the "type"
 * string. Objects use "sync_data", media use the raw values of SyncMedia.Type, blobs use
 * "sync_data_blob", and each single-record document (settings, caches, queue) uses its companion
 * id as both document id and type. Nearly every public method first resolves the default
 * collection and returns false, null or an empty result when it is absent. It also catches
 * CouchbaseLiteException, prints the stack trace and reports failure through the return value
 * instead of rethrowing.
 */
class CouchbaseStore(context: Context, name: String) : SyncEngineStore {

    /**
     * Holds the application context, whose lifetime is the whole process, rather than whatever
     * context the caller passed in.
     */
    private val context: Context
    /**
     * Shared Jackson mapper. It converts ObjectNodes into maps before they are stored, reads
     * stored dictionaries back through their JSON text, and serialises the FIFO queue to and from
     * a JSON string.
     */
    private val objectMapper: ObjectMapper
    /**
     * Assigned in createDatabase, which the init block calls. Reading it before that assignment
     * throws UninitializedPropertyAccessException, and a failed Database constructor leaves the
     * whole store unconstructed.
     */
    private lateinit var database: Database
    /**
     * Directory that writeDataToFile writes media and blob bytes into. It is set once in
     * createDatabase and is null only before that call.
     */
    private var mediaDir: File? = null

    /**
     * When true, softDelete purges sync_data documents at once instead of marking them DELETED
     * with an expiration. The flag is read at each deletion, so changing it affects only later
     * deletions, not documents already soft-deleted.
     */
    var softDeletionDisabled = false

    /**
     * The order matters here. CouchbaseLite.init must run before createDatabase constructs the
     * Database, and objectMapper must be assigned before anything calls set or get.
     */
    init {
        this.context = context.applicationContext
        // getExternalFilesDir returns null when external storage can't be used. In that case the
        // library is initialised with explicit internal files and cache directories, passing false
        // as its second argument. Otherwise the plain single-argument initialiser is used.
        if (context.getExternalFilesDir("CouchbaseLiteTemp") == null) {
            CouchbaseLite.init(
                this.context,
                false,
                context.filesDir,
                context.cacheDir
            )
        } else {
            CouchbaseLite.init(this.context)
        }
        // The same mapper instance is shared with the rest of the SDK through ObjectMappers, not
        // created per store.
        objectMapper = ObjectMappers.getSharedMapper()
        createDatabase(name)
    }

    /**
     * Opens the named database, prepares the media directory and silences console logging. It runs
     * once, from the init block.
     */
    private fun createDatabase(name: String) {
        // Opens the database with this name if it exists and creates it otherwise. A
        // CouchbaseLiteException from the constructor is not caught, so it propagates out of the
        // store's constructor.
        database = Database(name, DatabaseConfiguration())

        // mkdirs returns false when the directory already exists. Its result is ignored, so an
        // existing directory from an earlier run is simply reused.
        val mediaDir = File(context.filesDir, DIRECTORY_LOCAL_MEDIA)
        mediaDir.mkdirs()
        this.mediaDir = mediaDir

        // All domains are selected, but the level is NONE, so nothing is printed to the console.
        Database.log.console.domains = LogDomain.ALL_DOMAINS
        Database.log.console.level = LogLevel.NONE
    }

    /**
     * Stores objectValue under key as a nested dictionary. Jackson first converts the value into a
     * Map, NaN and infinite numbers are then removed, and the result is set on the document. The
     * document is only modified here; callers must still call save to persist it.
     */
    private fun <T> set(
        key: String,
        objectValue: T,
        document: MutableDocument
    ) {
        // convertValue with a Map type reference turns an ObjectNode's fields into plain maps,
        // lists and boxed numbers, which Couchbase can store as a dictionary.
        val meta: Map<String, Any?> = objectMapper.convertValue(
            objectValue,
            object : TypeReference<Map<String, Any?>>() {}
        )
        // Copies the result into a mutable map so that removeInvalidNumberEntries can delete keys
        // at the top level.
        val properties = meta.toMutableMap()
        removeInvalidNumberEntries(properties)
        document.setValue(key, properties)
    }

    // Drops NaN and infinite numbers (also in nested maps), which can't be stored
    private fun removeInvalidNumberEntries(map: Map<*, *>) {
        // Keys are collected first and removed after the loop. Removing entries from the map while
        // iterating over it would make the iteration throw ConcurrentModificationException.
        val keysToRemove = LinkedHashSet<Any>()
        for ((key, value) in map) {
            // Entries with a null key or null value are left in place untouched.
            if (key == null || value == null) {
                continue
            }
            // Example: {"a": 1.0, "b": NaN, "c": {"d": Infinity}} becomes {"a": 1.0, "c": {}}. Key
            // "b" is dropped here, and "d" is dropped by the recursive call on the nested map.
            if (value is Double && (value.isNaN() || value.isInfinite())) {
                keysToRemove.add(key)
                continue
            }
            if (value is Float && (value.isNaN() || value.isInfinite())) {
                keysToRemove.add(key)
                continue
            }
            // Only nested maps are descended into. Values inside lists are not examined.
            if (value is MutableMap<*, *>) {
                removeInvalidNumberEntries(value)
            }
        }
        // The cast assumes the map can be modified. set passes a MutableMap, and nested maps reach
        // this function only after passing the MutableMap check above.
        for (key in keysToRemove) {
            @Suppress("UNCHECKED_CAST")
            (map as MutableMap<Any?, Any?>).remove(key)
        }
    }

    /**
     * Reads a dictionary column from a query row and deserialises its JSON text into objectClass.
     * It returns null when the column is missing or is not a dictionary. Jackson exceptions from
     * malformed JSON are not caught here.
     */
    private operator fun <T> get(
        key: String,
        objectClass: Class<T>,
        result: Result
    ): T? {
        return result.getDictionary(key)?.let {
            objectMapper.readValue(it.toJSON(), objectClass)
        }
    }

    /**
     * Same as the Result overload, but reads a top-level property of a whole document instead of a
     * query column.
     */
    private operator fun <T> get(
        key: String,
        objectClass: Class<T>,
        document: Document
    ): T? {
        return document.getDictionary(key)?.let {
            objectMapper.readValue(it.toJSON(), objectClass)
        }
    }

    /**
     * Keeps at most objectCount live sync_data objects by removing the ones with the oldest
     * updatedAt, either softly or by purge. Example: with 10 live objects and objectCount 7, the 3
     * smallest updatedAt values are removed. A negative count does nothing, and a count of zero
     * removes every live object.
     */
    fun trimToObjectCount(objectCount: Int, softDelete: Boolean) {
        val collection = database.defaultCollection ?: return

        if (objectCount < 0) {
            return
        }

        // Rows are sorted ascending by updatedAt, so the first rows are the least recently written
        // objects.
        val selectQuery = select("localId")
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data"))
                    .and(Expression.property("state").notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue)))
            )
            .orderBy(Ordering.property("updatedAt").ascending())

        val result = mutableListOf<String>()

        try {
            val executed = selectQuery.execute()
            for (row in executed) {
                val localId = row.getString("localId")
                localId?.let { result.add(it) }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return
        }

        // Check if we should trim
        if (result.size <= objectCount) {
            return
        }

        // Removes the first result.size - objectCount ids, which are the oldest ones. Each removal
        // runs on its own, and its Boolean result is ignored.
        for (i in 0 until result.size - objectCount) {
            if (softDelete) {
                softDelete(result[i])
            } else {
                delete(result[i])
            }
        }
    }

    /**
     * Purges DELETED sync_data documents whose expiration has passed or was never set, then
     * compacts the database to reclaim space. Documents still inside their expiration window are
     * kept, and the library purges them itself when the window ends.
     */
    override fun compactDb() {
        val collection = database.defaultCollection ?: return

        try {
            val query = select("localId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string("sync_data"))
                        .and(
                            Expression.property("state")
                                .equalTo(Expression.string(SyncObject.State.DELETED.rawValue))
                        )
                )
            try {
                val rows = query.execute()
                for (row in rows) {
                    val documentId: String = row.getString("localId") ?: continue
                    // getDocumentExpiration returns null when no expiration is set, and such a
                    // document is purged straight away.
                    val expiration = collection.getDocumentExpiration(documentId)
                    // The expiration is still in the future, so the document is left alone.
                    // softDelete sets this expiration two days ahead.
                    if (expiration != null && expiration.time >= System.currentTimeMillis()) {
                        continue
                    }
                    delete(documentId)
                }
            } catch (e: CouchbaseLiteException) {
                e.printStackTrace()
            }
            // Compaction still runs when the purge query failed, because the inner catch swallows
            // that error.
            database.performMaintenance(MaintenanceType.COMPACT)
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }
    }

    /**
     * Writes the document to the default collection and reports success as true. It returns false
     * only when save throws.
     */
    private fun save(document: MutableDocument): Boolean {
        return try {
            database.defaultCollection?.save(document)
            true
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Purges the document, removing it from the collection entirely instead of marking it DELETED.
     * Returns false only when purge throws.
     */
    private fun delete(document: Document): Boolean {
        try {
            database.defaultCollection?.purge(document)
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Looks up the document by id and purges it. Returns false when no document has that id or
     * when the lookup or purge fails.
     */
    private fun delete(documentId: String): Boolean {
        var result = false

        try {
            database.defaultCollection?.getDocument(documentId)?.let {
                result = delete(it)
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return false
        }

        return result
    }

    /**
     * Maps each requested localId to its backendId, or to null when no live object has that
     * localId. Keys are filled in first, in input order, so every requested id appears even
     * without a match, and LinkedHashMap keeps that order. Example: ["a","b"], where only "a" is
     * stored with backend id "X", gives {a=X, b=null}. If the query fails, the map of nulls is
     * returned.
     */
    override fun getMappedBackendIds(localIds: List<String>): Map<String, String?> {
        val collection = database.defaultCollection ?: return emptyMap()

        if (localIds.isEmpty()) {
            return emptyMap()
        }

        val query = select(
            "localId",
            "backendId"
        )
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data"))
                    .and(Expression.property("localId").`in`(*asStringExpressionsArray(localIds)))
                    .and(
                        Expression.property("state")
                            .notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                    )
            )

        // Pre-filling with null makes a missing row and a row without backendId look the same to
        // the caller.
        val result = LinkedHashMap<String, String?>()
        for (localId in localIds) {
            result[localId] = null
        }

        try {
            for (row in query.execute()) {
                row.getString("localId")?.let {
                    result[it] = row.getString("backendId")
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * Mirror of getMappedBackendIds. Each requested backendId maps to its localId or to null, with
     * keys pre-filled in input order.
     */
    override fun getMappedLocalIds(backendIds: List<String>): Map<String, String?> {
        val collection = database.defaultCollection ?: return emptyMap()

        if (backendIds.isEmpty()) {
            return emptyMap()
        }

        val query = select(
            "localId",
            "backendId"
        )
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data"))
                    .and(Expression.property("backendId").`in`(*asStringExpressionsArray(backendIds)))
                    .and(
                        Expression.property("state")
                            .notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                    )
            )

        val result = LinkedHashMap<String, String?>()
        for (backendId in backendIds) {
            result[backendId] = null
        }

        try {
            for (row in query.execute()) {
                // When several live objects share a backendId, the row read last wins.
                row.getString("backendId")?.let {
                    result[it] = row.getString("localId")
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * Unlike the two mapped variants, nothing is pre-filled here. Only backendIds that match a
     * live object with both ids present appear as keys.
     */
    override fun getBackendLocalIdMapping(backendIds: Collection<String>): Map<String, String> {
        val collection = database.defaultCollection ?: return emptyMap()

        if (backendIds.isEmpty()) {
            return emptyMap()
        }

        val query = select(
            "backendId",
            "localId"
        )
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data"))
                    .and(Expression.property("state").notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue)))
                    .and(Expression.property("backendId").`in`(*asStringExpressionsArray(backendIds.toList())))
            )

        val result = LinkedHashMap<String, String>()

        try {
            for (row in query.execute()) {
                val localId = row.getString("localId") ?: continue
                val backendId = row.getString("backendId") ?: continue
                result[backendId] = localId
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * Returns the backendIds of all live sync_data documents in query order. Rows without a
     * backendId are skipped, and a failed query returns whatever was collected so far.
     */
    override val backendIds: List<String>
        get() {
            val collection = database.defaultCollection ?: return emptyList()

            val select = select("backendId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type")
                        .equalTo(Expression.string("sync_data"))
                        .and(
                            Expression.property("state")
                                .notEqualTo(
                                    Expression.string(
                                        SyncObject.State.DELETED.rawValue
                                    )
                                )
                        )
                )
            val backendIds: MutableList<String> = mutableListOf()
            try {
                for (row in select.execute()) {
                    val backendId: String = row.getString("backendId") ?: continue
                    backendIds.add(backendId)
                }
            } catch (e: CouchbaseLiteException) {
                e.printStackTrace()
            }
            return backendIds
        }

    /**
     * Returns the localIds of all live sync_data documents. It follows the same filtering and
     * failure rules as backendIds.
     */
    override val localIds: List<String>
        get() {
            val collection = database.defaultCollection ?: return emptyList()

            val select = select("localId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type")
                        .equalTo(Expression.string("sync_data"))
                        .and(
                            Expression.property("state")
                                .notEqualTo(
                                    Expression.string(
                                        SyncObject.State.DELETED.rawValue
                                    )
                                )
                        )
                )

            val localIds: MutableList<String> = mutableListOf()
            try {
                for (row in select.execute()) {
                    val localId: String = row.getString("localId") ?: continue
                    localIds.add(localId)
                }
            } catch (e: CouchbaseLiteException) {
                e.printStackTrace()
            }
            return localIds
        }

    /**
     * Pairs the backendId and timestamp of each live sync_data object. Rows missing either value
     * are skipped instead of producing a partial pair.
     */
    override val localSyncIds: List<ResultIdObject>
        get() {
            val collection = database.defaultCollection ?: return emptyList()

            val select = select(
                "backendId",
                "timestamp"
            )
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type")
                        .equalTo(Expression.string("sync_data"))
                        .and(
                            Expression.property("state")
                                .notEqualTo(
                                    Expression.string(
                                        SyncObject.State.DELETED.rawValue
                                    )
                                )
                        )
                )

            val result = mutableListOf<ResultIdObject>()

            try {
                for (row in select.execute()) {
                    val backendId: String? = row.getString("backendId")
                    val timestamp: String? = row.getString("timestamp")

                    if (backendId == null || timestamp == null) {
                        continue
                    }

                    val resultIdObject = ResultIdObject(backendId, timestamp)
                    result.add(resultIdObject)
                }
            } catch (e: CouchbaseLiteException) {
                e.printStackTrace()
            }

            return result
        }

    /**
     * Creates a new sync_data document whose id is localId, in state NEW. It returns false when a
     * document with that id already exists, because createDocument is called with recreate set to
     * false. The JSON and the optional snippet are stored as nested dictionaries with NaN and
     * infinite numbers removed.
     */
    override fun addObject(
        backendId: String,
        localId: String,
        parentId: String?,
        json: ObjectNode,
        snippetJson: ObjectNode?,
        timestamp: String
    ): Boolean {
        val document = createDocument(localId, "sync_data", false)
        if (document == null) {
            return false
        }

        // The document id already equals localId, but it is also stored as a property so that
        // queries can select and filter on it.
        document.setString("localId", localId)
        document.setString("backendId", backendId)
        parentId?.let {
            document.setString("parentId", it)
        }
        // NEW marks an object that has not been synced yet. updateObject keeps it NEW, and
        // setSyncObject moves it to SYNCED.
        document.setString("state", SyncObject.State.NEW.rawValue)
        set("json", json, document)
        snippetJson?.let {
            set("snippetJson", it, document)
        }
        document.setString("timestamp", timestamp)
        // updatedAt holds the wall-clock millis of the last local write. trimToObjectCount sorts
        // by it to find the oldest objects.
        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    /**
     * Replaces the JSON, and the snippet when one is given, on an existing object. It returns
     * false when no document with localId exists. A null snippet leaves the stored snippet
     * unchanged.
     */
    override fun updateObject(
        localId: String,
        json: ObjectNode,
        snippetJson: ObjectNode?,
        timestamp: String
    ): Boolean {
        val document =
            getMutableDocument(localId)
                ?: return false

        set("json", json, document)
        snippetJson?.let {
            set("snippetJson", it, document)
        }
        document.setString("timestamp", timestamp)
        // An object that is still NEW stays NEW. Any other state, including SYNCED and DELETED,
        // becomes UPDATED. Example: SYNCED becomes UPDATED, and NEW stays NEW.
        if (SyncObject.State.fromValue(document.getString("state")) == SyncObject.State.NEW) {
            document.setString("state", SyncObject.State.NEW.rawValue)
        } else {
            document.setString("state", SyncObject.State.UPDATED.rawValue)
        }
        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    /**
     * Deletes by matching each id against the objects' "localId" property.
     */
    override fun deleteObjectsAndRelatedMediaByLocalIds(localIds: List<String>): Boolean {
        return deleteObjectsAndRelatedMedia("localId", localIds)
    }

    /**
     * Deletes by matching each id against the objects' "backendId" property.
     */
    override fun deleteObjectsAndRelatedMediaByBackendIds(backendIds: List<String>): Boolean {
        return deleteObjectsAndRelatedMedia("backendId", backendIds)
    }

    /**
     * For each sync_data object whose selectType property is in objectIds, purges its related
     * media documents. It then purges the object if it is already DELETED and soft-deletes it
     * otherwise. An empty id list returns false rather than true. Results of the individual
     * deletions are ignored, so only a failed query makes the call return false.
     */
    private fun deleteObjectsAndRelatedMedia(
        selectType: String,
        objectIds: List<String>
    ): Boolean {
        val collection = database.defaultCollection ?: return false

        if (objectIds.isEmpty()) {
            return false
        }

        val query = select(
            "localId",
            "backendId",
            "state"
        )
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data"))
                    .and(Expression.property(selectType).`in`(*asStringExpressionsArray(objectIds)))
            )

        try {
            val rows = query.execute()
            for (row in rows) {
                val localId: String = row.getString("localId") ?: continue
                // Rows without a backendId are skipped entirely, so neither the object nor its
                // media is removed.
                val backendId: String = row.getString("backendId") ?: continue
                val state: SyncObject.State = SyncObject.State.fromValue(row.getString("state"))

                // Delete all related images and data
                getRelatedMediaDocuments(localId, backendId).forEach { delete(it) }

                // An object that is already soft-deleted is purged now, so a second delete request
                // finishes what the first one started.
                if (state == SyncObject.State.DELETED) {
                    // Delete deleted items right away
                    delete(localId)
                } else {
                    // Soft-delete items
                    softDelete(localId)
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * The four getters share getObjects. They differ only in which id property filters the rows
     * and whether the full "json" or the "snippetJson" column becomes the payload.
     */
    override fun getObjectsByLocalIds(
        localIds: List<String>?,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        return getObjects(localIds, "localId", "json", allowDeletedObjects)
    }

    override fun getObjectsByBackendIds(
        backendIds: List<String>?,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        return getObjects(backendIds, "backendId", "json", allowDeletedObjects)
    }

    override fun getSnippetObjectsByLocalIds(
        localIds: List<String>?,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        return getObjects(localIds, "localId", "snippetJson", allowDeletedObjects)
    }

    override fun getSnippetObjectsByBackendIds(
        backendIds: List<String>?,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        return getObjects(backendIds, "backendId", "snippetJson", allowDeletedObjects)
    }

    /**
     * Builds SyncDatabaseObjects from live sync_data rows, or from deleted rows too when allowed,
     * optionally filtered by ids. jsonProperty decides which column is read as the payload. When
     * ids are given, the result follows the order of objectIds; null or empty ids return every
     * object in query order. Rows missing localId, timestamp or the payload are dropped, so a
     * snippet read leaves out objects stored without a snippet.
     */
    private fun getObjects(
        objectIds: List<String>?,
        selectType: String,
        jsonProperty: String,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        val collection = database.defaultCollection ?: return emptyList()

        var whereExpression = Expression.property("type").equalTo(Expression.string("sync_data"))

        if (!allowDeletedObjects) {
            whereExpression = whereExpression
                .and(
                    Expression.property("state")
                        .notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                )
        }

        // A null list and an empty list both mean no id filter, so an empty list returns every
        // object rather than none.
        if (objectIds != null && objectIds.isNotEmpty()) {
            whereExpression = whereExpression
                .and(
                    Expression.property(selectType)
                        .`in`(*asStringExpressionsArray(objectIds))
                )
        }

        val query = select(
            "localId",
            "backendId",
            "timestamp",
            jsonProperty
        )
            .from(DataSource.collection(collection))
            .where(whereExpression)

        val objects = mutableListOf<SyncDatabaseObject>()
        // Records, for each built object, the position of its id in objectIds. The sort below uses
        // these positions.
        val objectsById = mutableMapOf<SyncDatabaseObject, Int>()

        try {
            val rows = query.execute()
            for (row in rows) {
                val localId: String? = row.getString("localId")
                val backendId: String? = row.getString("backendId")
                val timestamp: String? = row.getString("timestamp")
                val json: ObjectNode? = get(jsonProperty, ObjectNode::class.java, row)
                if (localId == null || timestamp == null || json == null) continue
                val syncDatabaseObject = SyncDatabaseObject(localId, timestamp, json)
                objects.add(syncDatabaseObject)
                // Example: objectIds ["c","a"], with rows read in the order a, c, records a=1 and
                // c=0. The sort then returns c before a. indexOf scans the list, so the cost grows
                // with rows times ids.
                if (objectIds != null) {
                    objectsById[syncDatabaseObject] = if (selectType == "backendId") {
                        objectIds.indexOf(backendId)
                    } else {
                        objectIds.indexOf(localId)
                    }
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        // Apply order from objectIds if provided
        if (objectsById.isNotEmpty()) {
            objects.sortWith { o1, o2 ->
                val i1: Int = objectsById[o1] ?: objects.size
                val i2: Int = objectsById[o2] ?: objects.size
                i1.compareTo(i2)
            }
        }

        return objects
    }

    /**
     * Renames an object's backend id. It finds the first live sync_data document with this
     * backendId, loads it by localId and saves the new id. Returns false when nothing matches or
     * the save fails. If several objects share the backendId, only the first is changed, and
     * unlike setSyncObject, media parentIds are left as they were.
     */
    override fun updateSyncObjectBackendId(backendId: String, newBackendId: String): Boolean {
        val collection = database.defaultCollection ?: return false

        val query = select("localId")
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data"))
                    .and(
                        Expression.property("state")
                            .notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                    )
                    .and(Expression.property("backendId").equalTo(Expression.string(backendId)))
            )

        try {
            val rows = query.execute().iterator()
            if (rows.hasNext()) {
                val localId: String = rows.next().getString("localId") ?: return false
                val document = getMutableDocument(localId) ?: return false
                document.setString("backendId", newBackendId)
                return save(document)
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Writes the given state string directly. It does not apply updateObject's NEW/UPDATED rule or
     * the expiration handling that softDelete and restore perform.
     */
    override fun updateSyncObjectState(localId: String, newState: SyncObject.State): Boolean {
        val document =
            getMutableDocument(localId)
                ?: return false

        document.setString("state", newState.rawValue)
        return save(document)
    }

    /**
     * Stores the outcome of a sync. It creates or overwrites the object with localId, sets the
     * local and server JSON, both timestamps and the backend id, and marks it SYNCED. When an
     * existing object's backendId changes, media that pointed at the old backend id are first
     * re-parented to the new one. Returns false if the main save fails or any media re-parent save
     * failed.
     */
    override fun setSyncObject(
        id: String,
        localId: String,
        localJson: ObjectNode,
        localSnippetJson: ObjectNode,
        localTimestamp: String,
        serverJson: ObjectNode,
        serverTimestamp: String
    ): Boolean {
        var successful = true

        var document = getMutableDocument(localId)
        if (document != null) {
            // If we're updating an existing document, we have to check if
            // the parentId of any related synced image is still valid!
            val oldId = document.getString("backendId")
            // Example: an object stored with backendId "tmp-1" now arrives with id "42". Every
            // media document with parentId "tmp-1" gets parentId "42", so the media stay attached
            // after the id change.
            if (oldId != null && id != oldId) {
                // Check and replace parent ids for related images
                for (documentToUpdateId in getRelatedMediaDocuments(oldId)) {
                    val mediaDocument =
                        getMutableDocument(documentToUpdateId) ?: continue
                    mediaDocument.setString("parentId", id)
                    // A failed media save is remembered, but the loop continues and the object
                    // itself is still written.
                    if (!save(mediaDocument)) {
                        successful = false
                    }
                }
            }
        } else {
            // Create a new entry
            document = createDocument(localId, "sync_data", false) ?: return false
        }

        document.setString("localId", localId)
        document.setString("timestamp", localTimestamp)
        document.setString("serverTimestamp", serverTimestamp)
        document.setString("backendId", id)
        // The state becomes SYNCED whatever it was before.
        document.setString("state", SyncObject.State.SYNCED.rawValue)
        document.setLong("updatedAt", System.currentTimeMillis())
        set("json", localJson, document)
        set("snippetJson", localSnippetJson, document)
        set("serverJson", serverJson, document)

        // save runs first, so the object is written even when a media re-parent failed. Both parts
        // must succeed for the call to return true.
        return save(document) && successful
    }

    /**
     * True when at least one live sync_data object has this backendId. Only the first row is
     * fetched.
     */
    override fun hasBackendId(backendId: String): Boolean {
        val collection = database.defaultCollection ?: return false

        val query = select("backendId")
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type")
                    .equalTo(Expression.string("sync_data"))
                    .and(Expression.property("backendId").equalTo(Expression.string(backendId)))
                    .and(
                        Expression.property("state")
                            .notEqualTo(
                                Expression.string(
                                    SyncObject.State.DELETED.rawValue
                                )
                            )
                    )
            )

        return try {
            query.execute().iterator().hasNext()
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Loads full SyncObjects for the given backend ids, keyed by backendId. Rows missing
     * backendId, localId, json or timestamp are skipped, while parentId and the server fields may
     * be null. Ids with no live object don't appear in the map, and an empty input returns an
     * empty map without running a query.
     */
    override fun getSyncObjects(backendIds: Collection<String>): Map<String, SyncObject> {
        val collection = database.defaultCollection ?: return emptyMap()

        if (backendIds.isEmpty()) {
            return emptyMap()
        }

        val query = select(
            "localId",
            "backendId",
            "parentId",
            "state",
            "timestamp",
            "serverTimestamp",
            "json",
            "serverJson"
        )
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data"))
                    .and(
                        Expression.property("state")
                            .notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                    )
                    .and(Expression.property("backendId").`in`(*asStringExpressionsArray(backendIds.toList())))
            )

        val map = LinkedHashMap<String, SyncObject>()

        try {
            for (result in query.execute()) {
                val backendId: String = result.getString("backendId") ?: continue
                val localId: String = result.getString("localId") ?: continue
                val localJson: ObjectNode = get("json", ObjectNode::class.java, result) ?: continue
                val localTimestamp: String = result.getString("timestamp") ?: continue
                val parentId: String? = result.getString("parentId")
                val serverTimestamp: String? = result.getString("serverTimestamp")
                val serverJson: ObjectNode? = get("serverJson", ObjectNode::class.java, result)
                // fromValue turns the stored string back into the enum. Its handling of null or
                // unknown strings belongs to SyncObject.State.
                val state: SyncObject.State = SyncObject.State.fromValue(result.getString("state"))

                val syncObject = SyncObject(
                    backendId,
                    localId,
                    parentId,
                    localJson,
                    localTimestamp,
                    serverJson,
                    serverTimestamp,
                    state
                )

                // When several live objects share a backendId, the row read last replaces the
                // earlier entry.
                map[backendId] = syncObject
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return map
    }

    /**
     * Returns the first live object with backendId id. It returns null when nothing matches or the
     * query fails. It also returns null when that first row lacks a required field, because later
     * rows are not tried.
     */
    override fun getSyncObject(id: String): SyncObject? {
        val collection = database.defaultCollection ?: return null

        val query = select(
            "localId",
            "backendId",
            "parentId",
            "state",
            "timestamp",
            "serverTimestamp",
            "json",
            "serverJson"
        )
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data"))
                    .and(
                        Expression.property("state")
                            .notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                    )
                    .and(Expression.property("backendId").equalTo(Expression.string(id)))
            )

        try {
            for (result in query.execute()) {
                val backendId: String = result.getString("backendId") ?: return null
                val localId: String = result.getString("localId") ?: return null
                val localJson: ObjectNode = get("json", ObjectNode::class.java, result) ?: return null
                val localTimestamp: String = result.getString("timestamp") ?: return null
                val parentId: String? = result.getString("parentId")
                val serverTimestamp: String? = result.getString("serverTimestamp")
                val serverJson: ObjectNode? = get("serverJson", ObjectNode::class.java, result)
                val state: SyncObject.State = SyncObject.State.fromValue(result.getString("state"))

                return SyncObject(
                    backendId,
                    localId,
                    parentId,
                    localJson,
                    localTimestamp,
                    serverJson,
                    serverTimestamp,
                    state
                )
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Uses the same row mapping as getSyncObject, but only for objects in state DELETED. This lets
     * a soft-deleted object still be read during its expiration window.
     */
    override fun getDeletedSyncObject(id: String): SyncObject? {
        val collection = database.defaultCollection ?: return null

        val query = select(
            "localId",
            "backendId",
            "parentId",
            "state",
            "timestamp",
            "serverTimestamp",
            "json",
            "serverJson"
        )
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data"))
                    .and(
                        Expression.property("state")
                            .equalTo(Expression.string(SyncObject.State.DELETED.rawValue))
                    )
                    .and(Expression.property("backendId").equalTo(Expression.string(id)))
            )

        try {
            for (result in query.execute()) {
                val backendId: String = result.getString("backendId") ?: return null
                val localId: String = result.getString("localId") ?: return null
                val localJson: ObjectNode = get("json", ObjectNode::class.java, result) ?: return null
                val localTimestamp: String = result.getString("timestamp") ?: return null
                val parentId: String? = result.getString("parentId")
                val serverTimestamp: String? = result.getString("serverTimestamp")
                val serverJson: ObjectNode? = get("serverJson", ObjectNode::class.java, result)
                val state: SyncObject.State = SyncObject.State.fromValue(result.getString("state"))

                return SyncObject(
                    backendId,
                    localId,
                    parentId,
                    localJson,
                    localTimestamp,
                    serverJson,
                    serverTimestamp,
                    state
                )
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Runs a SyncEngineObjectStoreQuery over sync_data objects and returns one result per row.
     * Each result holds localId plus every requested property, read with the getter for the type
     * it was requested as. The where clause comes from createWhereExpression. Rows are ordered by
     * the query's property, optionally lowercased, ascending or descending, and by
     * json.meta.timestamp.lastModifiedAt descending by default. A count or startIndex of -1 means
     * that value is unset.
     */
    override fun query(query: SyncEngineObjectStoreQuery?): List<SyncEngineObjectStoreQueryResult> {
        val collection = database.defaultCollection ?: return emptyList()

        // Create a set of all the selected properties
        val selectedProperties = mutableSetOf("localId")
        // A set merges duplicates, so a property listed under two types is selected once but is
        // still read below with each matching getter.
        selectedProperties.addAll(query?.selectedStringProperties ?: emptySet())
        selectedProperties.addAll(query?.selectedDoubleProperties ?: emptySet())
        selectedProperties.addAll(query?.selectedIntegerProperties ?: emptySet())
        selectedProperties.addAll(query?.selectedLongProperties ?: emptySet())

        val whereExpression = createWhereExpression(query)

        val searchQuery: BuilderQuery
        if (query != null) {
            val orderingProperty = query.orderingProperty
            val ordering = if (orderingProperty != null) {
                val order = if (query.isOrderingLowercase) {
                    // Ordering by the lowercased value makes it case-insensitive. For example,
                    // "apple" then sorts before "Banana" instead of after it.
                    Ordering.expression(Function.lower(Expression.property(orderingProperty)))
                } else {
                    Ordering.property(orderingProperty)
                }
                if (query.isOrderingDescending) {
                    order.descending()
                } else {
                    order.ascending()
                }
            } else {
                // Default order puts the newest last-modified objects first, reading the nested
                // json.meta.timestamp.lastModifiedAt path.
                Ordering.property("json.meta.timestamp.lastModifiedAt").descending()
            }

            val orderedQuery = select(selectedProperties)
                .from(DataSource.collection(collection))
                .where(whereExpression)
                .orderBy(ordering)

            // Paging applies when either value is set. Example: count -1 with startIndex 20 gives
            // LIMIT Int.MAX_VALUE OFFSET 20, and count 10 with startIndex -1 gives LIMIT 10 OFFSET
            // 0.
            searchQuery = if (query.count != -1 || query.startIndex != -1) {
                val count = if (query.count != -1) query.count else Int.MAX_VALUE
                val startIndex = if (query.startIndex != -1) query.startIndex else 0

                // The second argument of limit is the offset, so rows before startIndex are
                // skipped.
                orderedQuery.limit(Expression.intValue(count), Expression.intValue(startIndex))
            } else {
                orderedQuery
            }
        } else {
            // With no query, every live object is returned in the default order, without paging.
            searchQuery = select(selectedProperties)
                .from(DataSource.collection(collection))
                .where(whereExpression)
                .orderBy(Ordering.property("json.meta.timestamp.lastModifiedAt").descending())
        }

        val result = mutableListOf<SyncEngineObjectStoreQueryResult>()

        try {
            val rows = searchQuery.execute()
            for (row in rows) {
                val resultBuilder = SyncEngineObjectStoreQueryResult.builder()

                // localId is added to every result that has it, separately from the
                // selected-property loop below.
                row.getString("localId")?.let {
                    resultBuilder.stringProperty("localId", it)
                }

                // With a null query, each result holds only its localId.
                if (query != null) {
                    for (property in selectedProperties) {
                        // We selected localId on our own before
                        if (property == "localId") continue

                        if (query.selectedStringProperties?.contains(property) == true) {
                            // getString returns null for a property stored as a dictionary. In
                            // that case the dictionary's JSON text is returned as the string value
                            // instead.
                            val stringValue = row.getString(property)
                            if (stringValue != null) {
                                resultBuilder.stringProperty(property, stringValue)
                            } else {
                                row.getDictionary(property)?.toJSON()?.let {
                                    resultBuilder.stringProperty(property, it)
                                }
                            }
                        }

                        if (query.selectedDoubleProperties?.contains(property) == true) {
                            // getDouble, getInt and getLong return 0 for a missing or non-numeric
                            // value. An absent number therefore shows up as 0 in the result rather
                            // than being left out.
                            row.getDouble(property).let {
                                resultBuilder.doubleProperty(property, it)
                            }
                        }

                        if (query.selectedIntegerProperties?.contains(property) == true) {
                            row.getInt(property).let {
                                resultBuilder.integerProperty(property, it)
                            }
                        }

                        if (query.selectedLongProperties?.contains(property) == true) {
                            row.getLong(property).let {
                                resultBuilder.longProperty(property, it)
                            }
                        }
                    }
                }
                result.add(resultBuilder.build())
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * Returns the localIds that match a query together with paging figures. It rewrites the query
     * to select only localId and runs it through query(). When paging is used, it also runs a
     * separate COUNT(*) with the same filter to get totalResults. A null query matches all live
     * objects.
     */
    override fun queryLocalIds(query: SyncEngineObjectStoreQuery?): IdListResponse {
        val query = query ?: SyncEngineObjectStoreQuery.builder().build()

        // Clearing the typed selections and selecting only localId keeps every other setting of
        // the query, such as filters, ordering and paging.
        val newQuery = query.newBuilder()
            .selectedDoubleProperties(null)
            .selectedIntegerProperties(null)
            .selectedLongProperties(null)
            .selectedStringProperties(CollectionUtils.wrapInSet("localId"))
            .build()

        // Results without a localId string are dropped.
        val ids = query(newQuery).mapNotNull { it.getString("localId") }
        // total is the number of ids on this page, not the number of matches overall.
        val total = ids.size

        val startIndex = if (newQuery.startIndex != -1) newQuery.startIndex else 0
        // Without count or offset, the page already holds every match, so the count query would
        // return the same number. Example: count 10, startIndex 0 and 35 matches give 10 ids,
        // total 10 and totalResults 35.
        val totalResults = if (newQuery.count == -1 && startIndex == 0) {
            // totalResults is ids.size, so we can skip the following count query
            total
        } else {
            database.defaultCollection?.let { collection ->
                try {
                    // Counting a constant string counts every row that passes the filter. The
                    // ordering has no effect on the single aggregate row.
                    QueryBuilder.select(SelectResult.expression(Function.count(Expression.string("*"))))
                        .from(DataSource.collection(collection))
                        .where(createWhereExpression(newQuery))
                        .orderBy(Ordering.property("updatedAt"))
                        .execute().iterator().next().getInt(0)
                } catch (e: CouchbaseLiteException) {
                    e.printStackTrace()
                    // If the count query fails, totalResults falls back to the page size.
                    total
                }
            } ?: total
        }

        return IdListResponse.Simple(
            ids,
            startIndex,
            total,
            totalResults
        )
    }

    /**
     * Returns the parentId of every media document, of any SyncMedia type, that is not yet SYNCED.
     * A parent appears once for each such media item, so the list can contain duplicates. Media
     * without a parentId are skipped.
     */
    override fun getParentIdsOfUnsyncedMedia(): List<String> {
        val collection = database.defaultCollection ?: return emptyList()

        val query = select("parentId")
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").`in`(*asStringExpressionsArray(SyncMedia.Type.allRawValues()))
                    .and(
                        Expression.property("state")
                            .notEqualTo(Expression.string(SyncMedia.State.SYNCED.rawValue))
                    )
            )

        val result = mutableListOf<String>()
        try {
            for (row in query.execute()) {
                row.getString("parentId")?.let { result.add(it) }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Creates a media document, replacing any existing document with the same localId because
     * recreate is true. The data is written to a file in the media directory and its file URI is
     * stored. A missing backendId defaults to localId. If the file write fails, the call returns
     * false before saving, but any earlier document with that id has already been purged.
     */
    override fun addMedia(
        type: SyncMedia.Type,
        backendId: String?,
        localId: String,
        parentId: String?,
        json: ObjectNode,
        data: InputStream,
        timestamp: String
    ): Boolean {
        val document = createDocument(localId, type.rawValue, true) ?: return false

        document.setString("localId", localId)
        document.setString("backendId", backendId ?: localId)
        // A null parentId is written as an explicit null value rather than left out.
        document.setString("parentId", parentId)
        set("json", json, document)
        // The elvis return leaves the whole function before save when the stream could not be
        // written.
        document.setString("dataUri", writeDataToFile(localId, data) ?: return false)
        document.setString("timestamp", timestamp)
        document.setString("state", SyncMedia.State.NEW.rawValue)
        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    /**
     * Stores a blob for the pair (id, key) as a "sync_data_blob" document with id "<id>_<key>",
     * replacing any earlier blob for the same pair. Its bytes go to a file named after that id.
     * Unlike media, blobs carry no state. Example: id "17" with key "avatar" gives document id and
     * file name "17_avatar".
     */
    override fun addBlob(
        id: String,
        key: String,
        parentId: String,
        metadata: ObjectNode,
        data: InputStream,
        timestamp: String
    ): Boolean {
        val blobId = createBlobId(id, key)
        val document = createDocument(blobId, "sync_data_blob", true) ?: return false

        document.setString("localId", blobId)
        document.setString("backendId", blobId)
        document.setString("parentId", parentId)
        document.setString("key", key)
        set("metadata", metadata, document)
        document.setString("dataUri", writeDataToFile(blobId, data) ?: return false)
        document.setString("timestamp", timestamp)
        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    /**
     * Purges the blob document with the same composed id that addBlob used. Returns false when no
     * such document exists.
     */
    override fun deleteBlob(id: String, key: String): Boolean {
        return delete(createBlobId(id, key))
    }

    /**
     * Updates the json, timestamp and state of a media document, and the backendId only when
     * newBackendId is non-null. The caller's state is stored as given, and the data file is left
     * unchanged.
     */
    override fun updateMedia(
        localId: String,
        newBackendId: String?,
        json: ObjectNode,
        state: SyncMedia.State,
        timestamp: String
    ): Boolean {
        val document =
            getMutableDocument(localId)
                ?: return false

        set("json", json, document)
        document.setString("timestamp", timestamp)
        document.setLong("updatedAt", System.currentTimeMillis())
        newBackendId?.let {
            document.setString("backendId", it)
        }
        document.setString("state", state.rawValue)

        return save(document)
    }

    /**
     * Removes orphaned media and blobs. It collects every localId and backendId of sync_data
     * objects, deleted ones included, then finds media and blob documents whose parentId is none
     * of them. In one batch it purges each orphan and deletes its data file. Groups whose parentId
     * names any existing document are kept.
     */
    override fun deleteUnusedMediaAndBlobs() {
        val collection =
            database.defaultCollection ?: return

        // Deleted objects are not filtered out, so media of a soft-deleted object count as still
        // owned.
        val whereExpression = Expression.property("type").equalTo(Expression.string("sync_data"))
        val query = select(
            "localId",
            "backendId"
        )
            .from(DataSource.collection(collection))
            .where(whereExpression)
        // Holds both kinds of id, because the parentId test below matches against either one.
        val localIds: MutableSet<String> = mutableSetOf()
        try {
            val rows = query.execute()
            for (row in rows) {
                row.getString("localId")?.let {
                    localIds.add(it)
                }
                row.getString("backendId")?.let {
                    localIds.add(it)
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        // A set, so adding the blob type can't create a duplicate entry.
        var mediaTypesToClean = SyncMedia.Type.allRawValues().toMutableSet()

        // Add blobs as media type to clean them up as well
        mediaTypesToClean.add("sync_data_blob")

        // With no objects at all, the parentId test is dropped and every media and blob document
        // becomes a candidate.
        val mediaWhereExpression = if (localIds.isNotEmpty()) {
            Expression.property("type").`in`(*asStringExpressionsArray(mediaTypesToClean))
                .and(Expression.not(Expression.property("parentId").`in`(*asStringExpressionsArray(localIds))))
        } else {
            Expression.property("type").`in`(*asStringExpressionsArray(mediaTypesToClean))
        }

        val mediaQuery = select(
            "localId",
            "parentId",
            "dataUri"
        )
            .from(DataSource.collection(collection))
            .where(mediaWhereExpression)

        // Map of parentId to pairs <localId, dataUri>
        val map = mutableMapOf<String?, MutableList<Pair<String, String?>>>()

        try {
            val mediaRows = mediaQuery.execute()
            for (row in mediaRows) {
                val localId: String = row.getString("localId") ?: continue
                val parentId = row.getString("parentId")
                // dataUri may be null. Such entries are purged without any file being deleted.
                val pair = Pair.create<String, String?>(localId, row.getString("dataUri"))
                map.getOrPut(parentId) { mutableListOf() }.add(pair)
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        // inBatch groups the purges into one batch and catches and prints any exception thrown
        // inside it.
        inBatch(UnitOfWork<CouchbaseLiteException> {
            map.forEach { (parentId, images) ->
                // Skip if the parent object is still existing
                if (parentId != null && getDocument(parentId) != null) {
                    return@forEach
                }
                for (image in images) {
                    val localId = image.first
                    val dataUri = image.second

                    val document = getDocument(localId)
                    // The file is deleted only after a successful purge. writeDataToFile stored
                    // the output of Uri.fromFile, so parsing it gives back the absolute file path.
                    if (document != null && delete(document) && dataUri != null) {
                        Uri.parse(dataUri)?.path?.let { File(it).delete() }
                    }
                }
            }
        })
    }

    /**
     * Returns the localIds of media documents whose parentId is any of the given ids. Blobs
     * ("sync_data_blob") are not included, and an empty input returns an empty list without
     * running a query.
     */
    private fun getRelatedMediaDocuments(vararg possibleParentIds: String): List<String> {
        val collection =
            database.defaultCollection ?: return emptyList()

        if (possibleParentIds.isEmpty()) {
            return emptyList()
        }

        val query = select("localId")
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").`in`(*asStringExpressionsArray(SyncMedia.Type.allRawValues()))
                    .and(
                        Expression.property("parentId")
                            .`in`(*asStringExpressionsArray(listOf(*possibleParentIds)))
                    )
            )
        return try {
            query.execute().mapNotNull { it.getString("localId") }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Purges the media documents of one parent, or only those in state SYNCED when onlySyncedState
     * is set. Returns false if any single purge or the query failed, and true when nothing
     * matched.
     */
    override fun deleteMediaByParentId(parentId: String, onlySyncedState: Boolean): Boolean {
        val collection = database.defaultCollection ?: return false

        val query = if (onlySyncedState) {
            select("localId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").`in`(*asStringExpressionsArray(SyncMedia.Type.allRawValues()))
                        .and(Expression.property("parentId").equalTo(Expression.string(parentId)))
                        .and(
                            Expression.property("state").equalTo(Expression.string(SyncMedia.State.SYNCED.rawValue))
                        )
                )
        } else {
            select("localId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").`in`(*asStringExpressionsArray(SyncMedia.Type.allRawValues()))
                        .and(Expression.property("parentId").equalTo(Expression.string(parentId)))
                )
        }

        try {
            val rows = query.execute()
            var successful = true
            for (row in rows) {
                val localId: String = row.getString("localId") ?: continue

                val deleted = delete(localId)
                // successful stays false once any purge has failed, but the remaining purges still
                // run.
                if (!deleted || !successful) {
                    successful = false
                }
            }

            return successful
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Purges one media document matched by localId, and also by parentId when one is given, then
     * removes its data file. When the file existed, the result of deleting it is returned.
     * Otherwise the result of the purge is returned. Returns false when no media document matches.
     */
    override fun deleteMedia(localId: String, parentId: String?): Boolean {
        val collection = database.defaultCollection ?: return false

        var whereExpression = Expression.property("localId").equalTo(Expression.string(localId))
            .and(Expression.property("type").`in`(*asStringExpressionsArray(SyncMedia.Type.allRawValues())))

        // A null parentId adds no condition, so the media is matched by localId and media type
        // alone.
        parentId?.let {
            whereExpression = whereExpression.and(Expression.property("parentId").equalTo(Expression.string(parentId)))
        }

        val query = select("localId", "dataUri")
            .from(DataSource.collection(collection))
            .where(whereExpression)

        try {
            val rows = query.execute()
            val rowIterator = rows.iterator()
            if (rowIterator.hasNext()) {
                val row = rowIterator.next()
                val mediaLocalId: String = row.getString("localId") ?: return false
                val dataUri = row.getString("dataUri")

                val mediaDocument = getDocument(mediaLocalId) ?: return false
                val deleted = delete(mediaDocument)

                // A missing or absent file leaves the purge result as the answer. An existing file
                // makes the file deletion decide the return value.
                if (deleted) {
                    // Delete the file from the media folder
                    val fileToDelete = dataUri?.let { Uri.parse(it)?.path }?.let { File(it) }
                    if (fileToDelete != null && fileToDelete.exists()) {
                        return fileToDelete.delete()
                    }
                }

                return deleted
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Returns the localIds of media of one type, optionally limited to one parent. A null parentId
     * means any parent.
     */
    override fun getMediaLocalIds(type: SyncMedia.Type, parentId: String?): List<String> {
        val collection = database.defaultCollection ?: return emptyList()

        val whereExpression = Expression.property("type").equalTo(Expression.string(type.rawValue))
            .let { currentExpression ->
                parentId?.let {
                    currentExpression.and(Expression.property("parentId").equalTo(Expression.string(it)))
                } ?: currentExpression
            }

        val query = select("localId")
            .from(DataSource.collection(collection))
            .where(whereExpression)
        val result = mutableListOf<String>()

        try {
            val rows = query.execute()
            for (row in rows) {
                row.getString("localId")?.let(result::add)
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Reads a media document directly by id. Returns null when the document is missing or lacks
     * localId, backendId, json, dataUri or timestamp. An unrecognised type falls back to IMAGE,
     * and the document's type is not checked against the media types.
     */
    override fun getMedia(localId: String): SyncMedia? {
        val document = getDocument(localId) ?: return null

        val localIdToAdd = document.getString("localId") ?: return null
        val backendId = document.getString("backendId") ?: return null
        val json: ObjectNode = get("json", ObjectNode::class.java, document) ?: return null
        val dataUri: String = document.getString("dataUri") ?: return null
        val timestamp = document.getString("timestamp") ?: return null
        val parentId = document.getString("parentId")
        val state = SyncMedia.State.from(document.getString("state"))
        val type = SyncMedia.Type.from(document.getString("type"))

        return SyncMedia(type ?: SyncMedia.Type.IMAGE, backendId, localIdToAdd, parentId, json, dataUri, timestamp, state)
    }

    /**
     * Loads the blob under its composed id. Metadata may be null, and the id and key in the result
     * are the ones passed in, not values read from the document.
     */
    override fun getBlob(id: String, key: String): SyncBlob? {
        val document = getDocument(createBlobId(id, key)) ?: return null

        val metadata: ObjectNode? = get("metadata", ObjectNode::class.java, document)
        val dataUri = document.getString("dataUri") ?: return null
        val timestamp = document.getString("timestamp") ?: return null

        return SyncBlob(id, key, metadata, dataUri, timestamp)
    }

    /**
     * Returns the id part of every blob stored under key by removing "_" + key from its composed
     * localId. Example: key "avatar" and localId "17_avatar" give "17". replace removes every
     * occurrence of that text, not only the trailing one.
     */
    override fun getBlobIdsForKey(key: String): List<String> {
        val collection = database.defaultCollection ?: return emptyList()

        val whereExpression = Expression.property("type").equalTo(Expression.string("sync_data_blob"))
            .and(Expression.property("key").equalTo(Expression.string(key)))

        val query = select("localId")
            .from(DataSource.collection(collection))
            .where(whereExpression)

        return try {
            query.execute().allResults().mapNotNull {
                it.getString("localId")?.replace("_$key", "")
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Returns the backendIds of media of one type, optionally under one parent. A null parentId
     * means any parent.
     */
    override fun getMediaBackendIds(type: SyncMedia.Type, parentId: String?): List<String> {
        val collection = database.defaultCollection ?: return emptyList()

        val whereExpression = Expression.property("type").equalTo(Expression.string(type.rawValue))
            .let { currentExpression ->
                parentId?.let {
                    currentExpression.and(Expression.property("parentId").equalTo(Expression.string(it)))
                } ?: currentExpression
            }

        val query = select("backendId")
            .from(DataSource.collection(collection))
            .where(whereExpression)
        val result = mutableListOf<String>()
        try {
            for (row in query.execute()) {
                row.getString("backendId")?.let { result.add(it) }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Returns the localIds of media of one type whose state is anything other than SYNCED.
     */
    override fun getUnsyncedMediaIds(type: SyncMedia.Type): List<String> {
        val collection = database.defaultCollection ?: return emptyList()

        val whereExpression = Expression.property("type").equalTo(Expression.string(type.rawValue))
            .and(Expression.property("state").notEqualTo(Expression.string(SyncMedia.State.SYNCED.rawValue)))

        val query = select("localId")
            .from(DataSource.collection(collection))
            .where(whereExpression)

        val result = mutableListOf<String>()
        try {
            for (row in query.execute()) {
                row.getString("localId")?.let { result.add(it) }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Returns every media document, of any media type, with this backendId, since several can
     * match. Rows missing a required field are skipped, and an unknown type falls back to IMAGE.
     */
    override fun getMediaByBackendId(backendId: String): List<SyncMedia> {
        val collection = database.defaultCollection ?: return emptyList()

        val whereExpression: Expression
        whereExpression = Expression.property("type").`in`(*asStringExpressionsArray(SyncMedia.Type.allRawValues()))
            .and(Expression.property("backendId").equalTo(Expression.string(backendId)))

        val query = select(
            "type",
            "localId",
            "backendId",
            "parentId",
            "json",
            "dataUri",
            "timestamp",
            "state",
        )
            .from(DataSource.collection(collection))
            .where(whereExpression)

        return try {
            val list = mutableListOf<SyncMedia>()
            for (row in query.execute()) {
                val localId: String = row.getString("localId") ?: continue
                val syncBackendId: String = row.getString("backendId") ?: continue
                val json: ObjectNode = get("json", ObjectNode::class.java, row) ?: continue
                val dataUri: String = row.getString("dataUri") ?: continue
                val timestamp = row.getString("timestamp") ?: continue
                val parentId = row.getString("parentId")
                val state = SyncMedia.State.from(row.getString("state"))
                val type = SyncMedia.Type.from(row.getString("type"))

                list.add(SyncMedia(type ?: SyncMedia.Type.IMAGE, syncBackendId, localId, parentId, json, dataUri, timestamp, state))
            }
            list
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Settings are stored as top-level properties of the single SETTINGS_ID document. contains
     * tells a stored 0 apart from a missing key, so defaultValue applies only when the key is
     * absent.
     */
    override fun getInt(key: String, defaultValue: Int): Int {
        val document = getDocument(SETTINGS_ID)

        return document?.let {
            if (it.contains(key)) {
                it.getInt(key)
            } else {
                defaultValue
            }
        } ?: defaultValue
    }

    /**
     * Creates the settings document on its first write, with SETTINGS_ID as its "type". Later
     * writes reuse it, so every setting shares one document and one save.
     */
    override fun putInt(key: String, value: Int): Boolean {
        var document = getMutableDocument(SETTINGS_ID)
        if (document == null) {
            document = createDocument(SETTINGS_ID, SETTINGS_ID, false)
            if (document == null) {
                return false
            }
        }

        document.setInt(key, value)

        return save(document)
    }

    /**
     * Writes each pair as a string property of the KV_CACHE_ID document, overwriting any existing
     * value for the same key. All pairs are persisted by one save at the end.
     */
    override fun setKeyValuePairs(keyValuePairs: List<KeyValuePair>): Boolean {
        var document = getMutableDocument(KV_CACHE_ID)
        if (document == null) {
            document = createDocument(KV_CACHE_ID, KV_CACHE_ID, false)
            if (document == null) {
                return false
            }
        }

        keyValuePairs.forEach {
            document.setString(it.key, it.value)
        }

        return save(document)
    }

    /**
     * Returns every string-valued property except the "type" marker. Values of other kinds are
     * dropped, and a missing document gives an empty list.
     */
    override val keyValuePairs: List<KeyValuePair>
        get() {
            val document = getDocument(KV_CACHE_ID) ?: return ArrayList()

            return document
                .toMap()
                .mapNotNull { entry ->
                    entry.takeIf { it.key != "type" }?.let {
                        if (it.value is String) {
                            KeyValuePair(it.key, it.value as String)
                        } else {
                            null
                        }
                    }
                }
        }

    /**
     * With no cache document there is nothing to remove, so the call counts as success. Keys that
     * are not present are simply ignored.
     */
    override fun removeValuesForKeys(keys: List<String>): Boolean {
        val document =
            getMutableDocument(KV_CACHE_ID)
                ?: return true

        keys.forEach {
            document.remove(it)
        }

        return save(document)
    }

    /**
     * A null value removes the key, so getString returns null for it afterwards.
     */
    override fun putString(key: String, value: String?): Boolean {
        var document = getMutableDocument(SETTINGS_ID)
        if (document == null) {
            document = createDocument(SETTINGS_ID, SETTINGS_ID, false)
            if (document == null) {
                return false
            }
        }

        if (value != null) {
            document.setString(key, value)
        } else {
            document.remove(key)
        }

        return save(document)
    }

    override fun getString(key: String): String? {
        val document =
            getDocument(SETTINGS_ID)
                ?: return null

        return document.getString(key)
    }

    /**
     * Creates the settings document when it is missing, even though the call only removes a key. A
     * removal on an empty store therefore still saves a document.
     */
    override fun removeSetting(key: String): Boolean {
        var document = getMutableDocument(SETTINGS_ID)
        if (document == null) {
            document = createDocument(SETTINGS_ID, SETTINGS_ID, false)
            if (document == null) {
                return false
            }
        }

        document.remove(key)

        return save(document)
    }

    /**
     * Purges the whole settings document. Returns false when there was none.
     */
    override fun clearSettings(): Boolean {
        return delete(SETTINGS_ID)
    }

    /**
     * Timestamps share the settings document with putString, and getTimestamp reads them through
     * getString. A timestamp and a string setting with the same key therefore overwrite each
     * other.
     */
    override fun putTimestamp(key: String, timestamp: String?): Boolean {
        var document = getMutableDocument(SETTINGS_ID)
        if (document == null) {
            document = createDocument(SETTINGS_ID, SETTINGS_ID, false)
            if (document == null) {
                return false
            }
        }

        if (timestamp != null) {
            document.setString(key, timestamp)
        } else {
            document.remove(key)
        }

        return save(document)
    }

    override fun getTimestamp(key: String): String? {
        return getString(key)
    }

    /**
     * Appends objects to the persistent FIFO queue. The queue is kept as one JSON string, a
     * serialised FifoQueue, in the FIFO_QUEUE_ID property of the FIFO_QUEUE_ID document. Each call
     * reads the whole queue, appends at the end and rewrites the string.
     */
    override fun addObjectsToQueue(objects: List<FifoQueueObject>): Boolean {
        var document = getMutableDocument(FIFO_QUEUE_ID)
        if (document == null) {
            document = createDocument(FIFO_QUEUE_ID, FIFO_QUEUE_ID, false)
            if (document == null) {
                return false
            }
        }

        // setData with an empty map clears every property of the document, including the "type"
        // set by createDocument.
        if (!document.contains(FIFO_QUEUE_ID)) {
            document.setData(LinkedHashMap<String, Any>())
        }

        // The result is null when the property is missing or its JSON can't be parsed. In both
        // cases the queue starts empty, and the save below replaces whatever string was stored
        // before.
        var fifoQueue = loadFromString(FIFO_QUEUE_ID, FifoQueue::class.java, document)

        var fifoQueueObjects = fifoQueue?.getObjects()?.toMutableList() ?: mutableListOf()
        fifoQueueObjects.addAll(objects)

        // Wraps the combined list in a new FifoQueue so that the stored string holds the old
        // entries followed by the new ones.
        return saveAsString(FIFO_QUEUE_ID, FifoQueue(fifoQueueObjects), document)
    }

    /**
     * Serialises objectValue to a JSON string, stores it under key and saves the document. A
     * serialisation error leaves the document unsaved and returns false.
     */
    private fun <T> saveAsString(key: String, objectValue: T, document: MutableDocument): Boolean {
        return try {
            document.setString(key, objectMapper.writeValueAsString(objectValue))
            save(document)
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Removes every queue entry whose key and tag both match, then rewrites the queue. Returns
     * true when there is no queue document or no stored queue to change.
     */
    override fun removeObjectsFromQueue(key: String, tag: SyncEngineQueueStore.Tag): Boolean {
        val document =
            getMutableDocument(FIFO_QUEUE_ID)
                ?: return true

        if (!document.contains(FIFO_QUEUE_ID)) {
            document.setData(HashMap<String, Any>())
        }

        var fifoQueue = loadFromString(FIFO_QUEUE_ID, FifoQueue::class.java, document)

        // The iterator's remove below needs the list returned by getObjects() to be mutable.
        val fifoQueueObjects = fifoQueue?.getObjects()

        fifoQueueObjects?.let {
            val iterator = it.iterator()
            while (iterator.hasNext()) {
                val queueObject = iterator.next()
                if (queueObject.getKey() == key && queueObject.getTag() == tag) {
                    iterator.remove()
                }
            }
            // Even when nothing matched, the queue is serialised and saved again.
            return saveAsString(FIFO_QUEUE_ID, FifoQueue(it), document)
        }
        return true
    }

    /**
     * Purges the whole queue document. Returns false when none exists.
     */
    override fun clearQueue(): Boolean {
        return delete(FIFO_QUEUE_ID)
    }

    /**
     * Returns the entries with the given tag, in the order they were added. The result is empty
     * when no queue exists or it can't be parsed.
     */
    override fun getObjectsFromQueue(tag: SyncEngineQueueStore.Tag): List<FifoQueueObject> {
        val document = getDocument(FIFO_QUEUE_ID) ?: return ArrayList()

        var fifoQueue = loadFromString(FIFO_QUEUE_ID, FifoQueue::class.java, document)

        val objects: MutableList<FifoQueueObject> = mutableListOf()
        fifoQueue?.let {
            it.getObjects().forEach {
                if (it.getTag() == tag) {
                    objects.add(it)
                }
            }
        }
        return objects
    }

    /**
     * Deserialises a JSON string property. Returns null when the property is missing or can't be
     * parsed; Jackson's parse errors are IOExceptions and are caught here.
     */
    private fun <T> loadFromString(key: String, objectClass: Class<T>, document: Document): T? {
        document.getString(key)?.let {
            try {
                return objectMapper.readValue(it, objectClass)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Clears the store. With onlySyncedObjects, it purges only SYNCED sync_data objects plus the
     * settings, the key-value cache and both id caches. Otherwise it purges every document in the
     * collection. The return value is true only when each purge that counts in the chosen mode
     * succeeded.
     */
    override fun resetAll(onlySyncedObjects: Boolean): Boolean {
        val collection = database.defaultCollection ?: return false

        var query: Query? = null

        if (onlySyncedObjects) {
            // Meta.id selects the document id, which the loop reads at column index 0.
            query = QueryBuilder.select(SelectResult.expression(Meta.id))
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string("sync_data"))
                        .and(
                            Expression.property("state")
                                .equalTo(Expression.string(SyncObject.State.SYNCED.rawValue))
                        )
                )
        } else {
            // Without a filter this includes settings, cache and queue documents, so the explicit
            // deletes below then find nothing.
            query = QueryBuilder.select(SelectResult.expression(Meta.id))
                .from(DataSource.collection(collection))
        }

        try {
            var successful = true

            val rows = query.execute()
            for (result in rows) {
                val documentId: String = result.getString(0) ?: continue

                val deleted = delete(documentId)
                // successful stays false after the first failed purge, but the remaining documents
                // are still purged.
                if (!deleted || !successful) successful = false
            }

            if (!onlySyncedObjects) {
                val fifoQueueDeleted = delete(FIFO_QUEUE_ID)
                // In full mode the loop has normally purged the queue already. A failed delete
                // therefore counts only when the queue document still exists.
                if (!fifoQueueDeleted && getDocument(FIFO_QUEUE_ID) != null) successful = false
            }

            val settingsDeleted = delete(SETTINGS_ID)
            // The settings and cache deletes count only in synced-only mode. In full mode the loop
            // has already purged them, so their deletes return false and are ignored.
            if (onlySyncedObjects && !settingsDeleted) successful = false

            val keyValueCacheDeleted = delete(KV_CACHE_ID)
            if (onlySyncedObjects && !keyValueCacheDeleted) successful = false

            val updatedIdsCacheDeleted = delete(KT_CACHE_UPDATED_IDS_ID)
            if (onlySyncedObjects && !updatedIdsCacheDeleted) successful = false

            val localDeletedIdsCacheDeleted = delete(KT_CACHE_LOCAL_DELETED_IDS_ID)
            if (onlySyncedObjects && !localDeletedIdsCacheDeleted) successful = false

            return successful
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Returns a fresh, unsaved MutableDocument carrying id and type. When a document with that id
     * exists, recreate set to true purges it first, while false returns null. A failed purge is
     * only printed, and the new document is still returned. Nothing is persisted until the caller
     * saves.
     */
    private fun createDocument(id: String, type: String, recreate: Boolean): MutableDocument? {
        val existingDocument = getDocument(id)

        if (existingDocument != null) {
            if (recreate) {
                try {
                    database.defaultCollection?.purge(existingDocument)
                } catch (e: CouchbaseLiteException) {
                    e.printStackTrace()
                }
            } else {
                return null
            }
        }

        // Every query uses the "type" property to tell objects, media, blobs and the single-record
        // documents apart.
        return MutableDocument(id).also { it.setString("type", type) }
    }

    /**
     * toMutable returns an editable copy. Changes to it persist only after save.
     */
    private fun getMutableDocument(id: String): MutableDocument? {
        return getDocument(id)?.toMutable()
    }

    private fun getDocument(id: String): Document? {
        return database.defaultCollection?.getDocument(id)
    }

    /**
     * Soft-deletes by id. Returns false when no such document exists.
     */
    private fun softDelete(localId: String): Boolean {
        database.defaultCollection?.getDocument(localId)?.let {
            return softDelete(it)
        }
        return false
    }

    /**
     * Documents that are not sync_data objects, such as media, blobs and settings, are purged
     * outright, and so is every document while softDeletionDisabled is set. A sync_data object is
     * instead marked DELETED and given an expiration two days ahead, after which the library
     * purges it itself. Queries skip DELETED objects unless they ask for them.
     */
    private fun softDelete(document: Document): Boolean {
        if (softDeletionDisabled || "sync_data" != document.getString("type")) {
            return delete(document)
        }

        try {
            // Example: a soft delete at time T sets the expiration to T + 172,800,000 ms, which is
            // two days. compactDb leaves the document alone until then.
            database.defaultCollection?.setDocumentExpiration(
                document.id,
                Date(
                    System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2L)
                )
            )

            val mutableDocument = document.toMutable()
            mutableDocument.setString("state", SyncObject.State.DELETED.rawValue)
            // Returns false when the save fails or throws, so callers can detect a failed soft
            // delete.
            return save(mutableDocument)
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Restores by id. Returns false when no such document exists.
     */
    private fun restore(localId: String): Boolean {
        database.defaultCollection?.getDocument(localId)?.let {
            return restore(it)
        }
        return false
    }

    /**
     * Undoes a soft delete. Only a sync_data document in state DELETED qualifies, so anything else
     * returns false. Its expiration is cleared and its state becomes UPDATED, the same state
     * updateObject gives an edited synced object.
     */
    private fun restore(document: Document): Boolean {
        if ("sync_data" != document.getString("type") || SyncObject.State.DELETED.rawValue != document.getString(
                "state"
            )
        ) {
            return false
        }

        try {
            // Passing null removes the expiration, so the library no longer purges the document
            // automatically.
            database.defaultCollection?.setDocumentExpiration(document.id, null)

            val mutableDocument = document.toMutable()
            mutableDocument.setString("state", SyncObject.State.UPDATED.rawValue)
            save(mutableDocument)
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return true
    }

    /**
     * Records id in the updated-ids cache with the current time. Adding an id again refreshes its
     * time.
     */
    override fun addUpdatedId(id: String): Boolean {
        return addIdToKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, id)
    }

    override fun addUpdatedIds(ids: List<String>): Boolean {
        return addIdsToKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, ids)
    }

    /**
     * Drops updated ids recorded more than olderThanMillis ago.
     */
    override fun removeRecentlyUpdatedIds(olderThanMillis: Long): Boolean {
        return removeIdsFromKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, olderThanMillis)
    }

    /**
     * Drops exactly the listed ids from the updated-ids cache.
     */
    override fun removeRecentlyUpdatedIds(ids: List<String>): Boolean {
        return removeIdsFromKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, ids)
    }

    /**
     * Lists every id currently held in the updated-ids cache.
     */
    override fun recentlyUpdatedIds(): List<String> {
        return keyTimestampCacheIds(KT_CACHE_UPDATED_IDS_ID)
    }

    /**
     * Records id in the local-deleted-ids cache with the current time. This cache is a separate
     * document from the updated-ids cache.
     */
    override fun addLocalDeletedId(id: String): Boolean {
        return addIdToKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, id)
    }

    override fun addLocalDeletedIds(ids: List<String>): Boolean {
        return addIdsToKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, ids)
    }

    /**
     * Drops local-deleted ids recorded more than olderThanMillis ago.
     */
    override fun removeRecentlyLocalDeletedIds(olderThanMillis: Long): Boolean {
        return removeIdsFromKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, olderThanMillis)
    }

    override fun removeRecentlyLocalDeletedId(id: String): Boolean {
        return removeIdFromKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, id)
    }

    override fun removeRecentlyLocalDeletedIds(ids: List<String>): Boolean {
        return removeIdsFromKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, ids)
    }

    /**
     * Lists every id currently held in the local-deleted-ids cache.
     */
    override fun recentlyLocalDeletedIds(): List<String> {
        return keyTimestampCacheIds(KT_CACHE_LOCAL_DELETED_IDS_ID)
    }

    /**
     * Restores the ids in order. Once one restore fails, && short-circuits and the remaining ids
     * are not attempted. Example: [a, b, c] where b is not deleted restores a, fails on b, skips c
     * and returns false. An empty list returns false.
     */
    override fun restoreObjects(localIds: List<String>): Boolean {
        if (localIds.isEmpty()) {
            return false
        }

        var successful = true

        localIds.forEach { restoreObjectId ->
            successful = successful && restore(restoreObjectId)
        }
        return successful
    }

    private fun addIdToKeyTimestampCache(documentKey: String, idToAdd: String): Boolean {
        return addIdsToKeyTimestampCache(documentKey, CollectionUtils.wrap(idToAdd))
    }

    /**
     * Each cache is one document whose property names are ids and whose values are the millis at
     * which each id was added; "type" is its only other property. All ids in one call get the same
     * current time and are persisted by a single save.
     */
    private fun addIdsToKeyTimestampCache(
        documentKey: String,
        idsToAdd: List<String>
    ): Boolean {
        var document = getMutableDocument(documentKey)
        if (document == null) {
            document = createDocument(documentKey, documentKey, false)

            if (document == null) {
                return false
            }
        }

        idsToAdd.forEach {
            document.setLong(
                it,
                System.currentTimeMillis()
            )
        }

        return save(document)
    }

    /**
     * Removes every entry older than olderThanMillis. Example: with now at 10,000 and
     * olderThanMillis 5,000, an entry at 4,000 (age 6,000) is removed, while one at 5,000 (age
     * exactly 5,000) stays. Keys whose getLong reads 0, including the string "type" marker, are
     * never removed.
     */
    private fun removeIdsFromKeyTimestampCache(
        documentKey: String,
        olderThanMillis: Long
    ): Boolean {
        val document =
            getMutableDocument(documentKey)
                ?: return true

        val now = System.currentTimeMillis()

        // The key list is copied before the loop because entries are removed from the document
        // during it.
        val keys = document.keys.toList()

        var changes = false

        keys.forEach {
            val updatedMillis = document.getLong(it)
            if (updatedMillis != 0L && now - updatedMillis > olderThanMillis) {
                document.remove(it)
                changes = true
            }
        }

        // Don't save if nothing changed
        return if (changes) save(document) else true
    }

    /**
     * Delegates to the list overload with a single id.
     */
    private fun removeIdFromKeyTimestampCache(documentKey: String, idToRemove: String): Boolean {
        return removeIdsFromKeyTimestampCache(documentKey, CollectionUtils.wrap(idToRemove))
    }

    /**
     * Removes exactly the listed ids, using a HashSet so each membership check is constant time.
     * The document is saved only when something was removed.
     */
    private fun removeIdsFromKeyTimestampCache(documentKey: String, idsToRemove: List<String>): Boolean {
        val document =
            getMutableDocument(documentKey)
                ?: return true

        val keys = document.keys.toList()
        val idsToRemoveSet = idsToRemove.toHashSet()

        var changes = false

        keys.forEach {
            if (idsToRemoveSet.contains(it)) {
                document.remove(it)
                changes = true
            }
        }

        // Don't save if nothing changed
        return if (changes) save(document) else true
    }

    /**
     * Returns every property name except the document's "type" marker, which leaves the ids.
     */
    private fun keyTimestampCacheIds(documentKey: String): List<String> {
        val document = getDocument(documentKey)

        return document?.keys?.filter { it != "type" } ?: emptyList()
    }

    /**
     * Runs the unit of work inside one Couchbase batch so its writes are committed together. Any
     * exception, including one thrown by runnable, is caught and printed, so callers never see it.
     */
    override fun inBatch(runnable: UnitOfWork<*>) {
        try {
            database.inBatch(UnitOfWork<Exception> {
                runnable.run()
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies the stream into a file in mediaDir named by URL-encoding localId, overwriting any
     * file with that name, and returns its file URI string. Returns null on IOException. Encoding
     * keeps characters such as "/" from forming subdirectories; for example, "a/b c" becomes the
     * file name "a%2Fb+c".
     */
    private fun writeDataToFile(localId: String, data: InputStream): String? {
        try {
            val file = File(mediaDir, URLEncoder.encode(localId, StandardCharsets.UTF_8.name()))
            // Both the output and input streams are closed whether or not the copy succeeds.
            data.use {
                FileOutputStream(file, false).use { outputStream ->
                    StreamUtils.copyStream(data, outputStream)
                    outputStream.flush()
                }
            }

            return Uri.fromFile(file).toString()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Builds a SELECT of the named properties. Each is aliased to its own name so rows can be read
     * with getString(name) and the other getters. A dotted path such as a nested json property
     * keeps the whole dotted text as its alias, which is how query() reads selected properties
     * back.
     */
    private fun select(vararg properties: String): Select {
        return select(listOf(*properties))
    }

    private fun select(properties: Collection<String>): Select {
        val selectResults = properties.map { property ->
            SelectResult.expression(Expression.property(property)).`as`(property)
        }
        return QueryBuilder.select(*selectResults.toTypedArray())
    }

    /**
     * Builds the WHERE clause. It starts with type = "sync_data" and, unless allowDeletedObjects
     * is true, state != DELETED, then ANDs in one condition per filter in the query. Bounding
     * boxes and regex filters are each OR-ed among themselves before being ANDed in, while every
     * other filter is ANDed entry by entry. A null query yields only the base clause.
     */
    private fun createWhereExpression(rawQuery: SyncEngineObjectStoreQuery?): Expression {
        var expression = Expression.property("type").equalTo(Expression.string("sync_data"))

        // A null query also excludes deleted objects, since null is not equal to true.
        if (rawQuery?.allowDeletedObjects != true) {
            expression = expression.and(
                Expression.property("state").notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
            )
        }

        rawQuery ?: return expression

        // bounding boxes
        if (rawQuery.containedInBoundingBoxProperties != null || rawQuery.intersectBoundingBoxProperties != null) {
            // Contained boxes expect the property to hold one point as [longitude, latitude]. A
            // point matches when both coordinates lie within the box's inclusive bounds.
            var whereExpression: Expression? = null
            rawQuery.containedInBoundingBoxProperties?.forEach { entry ->
                val southWest = entry.value.southWest
                val northEast = entry.value.northEast
                val property = entry.key
                // Example: a box with southWest (lon 10, lat 50) and northEast (lon 11, lat 51)
                // matches the point [10.5, 50.2], because 10 ≤ 10.5 ≤ 11 and 50 ≤ 50.2 ≤ 51.
                val currentExpression = Expression.property("$property[0]")
                    .lessThanOrEqualTo(Expression.doubleValue(northEast.longitude))
                    .and(Expression.property("$property[0]").greaterThanOrEqualTo(Expression.doubleValue(southWest.longitude)))
                    .and(Expression.property("$property[1]").lessThanOrEqualTo(Expression.doubleValue(northEast.latitude)))
                    .and(Expression.property("$property[1]").greaterThanOrEqualTo(Expression.doubleValue(southWest.latitude)))
                whereExpression = whereExpression?.or(currentExpression) ?: currentExpression
            }
            rawQuery.intersectBoundingBoxProperties?.forEach { entry ->
                val southWest = entry.value.southWest
                val northEast = entry.value.northEast
                val property = entry.key
                // Intersect boxes read the property as two corners, with index 0 compared against
                // the box's north-east values and index 1 against its south-west values. The pair
                // overlaps the box when its first corner is not beyond the box's north-east and
                // its second corner is not before the box's south-west.
                val currentExpression = Expression.property("$property[0][0]")
                    .lessThanOrEqualTo(Expression.doubleValue(northEast.longitude))
                    .and(Expression.property("$property[1][0]").greaterThanOrEqualTo(Expression.doubleValue(southWest.longitude)))
                    .and(Expression.property("$property[0][1]").lessThanOrEqualTo(Expression.doubleValue(northEast.latitude)))
                    .and(Expression.property("$property[1][1]").greaterThanOrEqualTo(Expression.doubleValue(southWest.latitude)))
                whereExpression = whereExpression?.or(currentExpression) ?: currentExpression
            }
            // All box conditions are OR-ed together, so an object matching any one box passes. The
            // combined group is then ANDed into the clause.
            whereExpression?.let { expression = expression.and(it) }
        }

        // regex (the caller must make sure to lowercase before search)
        if (rawQuery.regexProperties?.isNullOrEmpty() == false) {
            var whereExpression: Expression? = null
            rawQuery.regexProperties.forEach { entry ->
                val property = entry.key
                val rawValues = entry.value

                // A null first value means the property is a string, lowercased and matched
                // against the pattern. Otherwise the property is an array of objects, and some
                // element's field named by first must match. Example: ("tags", ("name", "^foo"))
                // matches when some element of tags has a lowercased name matching ^foo.
                val currentExpression = if (rawValues.first == null) {
                    Function.lower(Expression.property(property)).regex(Expression.string(rawValues.second))
                } else {
                    ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                        .`in`(Expression.property(property))
                        .satisfies(
                            Function.lower(ArrayExpression.variable("OBJECT.${rawValues.first}"))
                                .regex(Expression.string(rawValues.second))
                        )
                }

                // Regex conditions on different properties are OR-ed together, unlike the equality
                // filters below.
                whereExpression = whereExpression?.or(currentExpression) ?: currentExpression
            }
            whereExpression?.let { expression = expression.and(it) }
        }

        // case-sensitive string search
        if (rawQuery.equalStringProperties?.isNullOrEmpty() == false) {
            rawQuery.equalStringProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key).equalTo(Expression.string(entry.value))
                expression = expression.and(currentExpression)
            }
        }

        // double search
        if (rawQuery.equalDoubleProperties?.isNullOrEmpty() == false) {
            rawQuery.equalDoubleProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key)
                    .equalTo(Expression.doubleValue(entry.value.toDouble()))
                expression = expression.and(currentExpression)
            }
        }

        // integer search
        if (rawQuery.equalIntegerProperties?.isNullOrEmpty() == false) {
            rawQuery.equalIntegerProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key)
                    .equalTo(Expression.intValue(entry.value.toInt()))
                expression = expression.and(currentExpression)
            }
        }

        // long search
        if (rawQuery.equalLongProperties?.isNullOrEmpty() == false) {
            rawQuery.equalLongProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key)
                    .equalTo(Expression.longValue(entry.value.toLong()))
                expression = expression.and(currentExpression)
            }
        }

        // true boolean search
        if (rawQuery.trueBooleanProperties?.isNullOrEmpty() == false) {
            rawQuery.trueBooleanProperties.forEach {
                val currentExpression = Expression.property(it).equalTo(Expression.booleanValue(true))
                expression = expression.and(currentExpression)
            }
        }

        // null or missing
        if (rawQuery.nullOrMissingProperties?.isNullOrEmpty() == false) {
            rawQuery.nullOrMissingProperties.forEach {
                // isNotValued is true when the property is null or missing.
                val currentExpression = Expression.property(it).isNotValued()
                expression = expression.and(currentExpression)
            }
        }

        // case-sensitive string search
        if (rawQuery.notEqualStringProperties?.isNullOrEmpty() == false) {
            rawQuery.notEqualStringProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key).notEqualTo(Expression.string(entry.value))
                expression = expression.and(currentExpression)
            }
        }

        // double search
        if (rawQuery.notEqualDoubleProperties?.isNullOrEmpty() == false) {
            rawQuery.notEqualDoubleProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key)
                    .notEqualTo(Expression.doubleValue(entry.value.toDouble()))
                expression = expression.and(currentExpression)
            }
        }

        // integer search
        if (rawQuery.notEqualIntegerProperties?.isNullOrEmpty() == false) {
            rawQuery.notEqualIntegerProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key)
                    .notEqualTo(Expression.intValue(entry.value.toInt()))
                expression = expression.and(currentExpression)
            }
        }

        // long search
        if (rawQuery.notEqualLongProperties?.isNullOrEmpty() == false) {
            rawQuery.notEqualLongProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key)
                    .notEqualTo(Expression.longValue(entry.value.toLong()))
                expression = expression.and(currentExpression)
            }
        }

        // false boolean search
        if (rawQuery.falseBooleanProperties?.isNullOrEmpty() == false) {
            rawQuery.falseBooleanProperties.forEach {
                val currentExpression = Expression.property(it).equalTo(Expression.booleanValue(false))
                expression = expression.and(currentExpression)
            }
        }

        // not null or missing
        if (rawQuery.notNullOrMissingProperties?.isNullOrEmpty() == false) {
            rawQuery.notNullOrMissingProperties.forEach {
                // isValued is true when the property is neither null nor missing.
                val currentExpression = Expression.property(it).isValued()
                expression = expression.and(currentExpression)
            }
        }

        // any string
        if (rawQuery.anyOfStringProperties?.isNullOrEmpty() == false) {
            rawQuery.anyOfStringProperties.forEach { entry ->
                if (entry.value.isEmpty()) {
                    return@forEach
                }
                val currentExpression = Expression.property(entry.key)
                    .`in`(*asStringExpressionsArray(entry.value))
                expression = expression.and(currentExpression)
            }
        }

        // any double
        if (rawQuery.anyOfDoubleProperties?.isNullOrEmpty() == false) {
            rawQuery.anyOfDoubleProperties.forEach { entry ->
                if (entry.value.isEmpty()) {
                    return@forEach
                }
                val currentExpression = Expression.property(entry.key)
                    .`in`(*asDoubleExpressionsArray(entry.value))
                expression = expression.and(currentExpression)
            }
        }

        // any integer
        if (rawQuery.anyOfIntegerProperties?.isNullOrEmpty() == false) {
            rawQuery.anyOfIntegerProperties.forEach { entry ->
                if (entry.value.isEmpty()) {
                    return@forEach
                }
                val currentExpression = Expression.property(entry.key)
                    .`in`(*asIntegerExpressionsArray(entry.value))
                expression = expression.and(currentExpression)
            }
        }

        // any long
        if (rawQuery.anyOfLongProperties?.isNullOrEmpty() == false) {
            rawQuery.anyOfLongProperties.forEach { entry ->
                if (entry.value.isEmpty()) {
                    return@forEach
                }
                val currentExpression = Expression.property(entry.key)
                    .`in`(*asLongExpressionsArray(entry.value))
                expression = expression.and(currentExpression)
            }
        }

        // none of string
        if (rawQuery.noneOfStringProperties?.isNullOrEmpty() == false) {
            rawQuery.noneOfStringProperties.forEach { entry ->
                if (entry.value.isEmpty()) {
                    return@forEach
                }
                val currentExpression = Expression.property(entry.key)
                    .`in`(*asStringExpressionsArray(entry.value))
                // Negating the IN keeps only objects whose property value is not in the list.
                expression = expression.and(Expression.negated(currentExpression))
            }
        }

        // none of double
        if (rawQuery.noneOfDoubleProperties?.isNullOrEmpty() == false) {
            rawQuery.noneOfDoubleProperties.forEach { entry ->
                if (entry.value.isEmpty()) {
                    return@forEach
                }
                val currentExpression = Expression.property(entry.key)
                    .`in`(*asDoubleExpressionsArray(entry.value))
                expression = expression.and(Expression.negated(currentExpression))
            }
        }

        // none of integer
        if (rawQuery.noneOfIntegerProperties?.isNullOrEmpty() == false) {
            rawQuery.noneOfIntegerProperties.forEach { entry ->
                if (entry.value.isEmpty()) {
                    return@forEach
                }
                val currentExpression = Expression.property(entry.key)
                    .`in`(*asIntegerExpressionsArray(entry.value))
                expression = expression.and(Expression.negated(currentExpression))
            }
        }

        // none of long
        if (rawQuery.noneOfLongProperties?.isNullOrEmpty() == false) {
            rawQuery.noneOfLongProperties.forEach { entry ->
                if (entry.value.isEmpty()) {
                    return@forEach
                }
                val currentExpression = Expression.property(entry.key)
                    .`in`(*asLongExpressionsArray(entry.value))
                expression = expression.and(Expression.negated(currentExpression))
            }
        }

        // greater than double
        if (rawQuery.greaterThanDoubleProperties?.isNullOrEmpty() == false) {
            rawQuery.greaterThanDoubleProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key)
                    .greaterThan(Expression.doubleValue(entry.value.toDouble()))
                expression = expression.and(currentExpression)
            }
        }

        // greater than integer
        if (rawQuery.greaterThanIntegerProperties?.isNullOrEmpty() == false) {
            rawQuery.greaterThanIntegerProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key)
                    .greaterThan(Expression.intValue(entry.value.toInt()))
                expression = expression.and(currentExpression)
            }
        }

        // greater than long
        if (rawQuery.greaterThanLongProperties?.isNullOrEmpty() == false) {
            rawQuery.greaterThanLongProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key)
                    .greaterThan(Expression.longValue(entry.value.toLong()))
                expression = expression.and(currentExpression)
            }
        }

        // less than double
        if (rawQuery.lessThanDoubleProperties?.isNullOrEmpty() == false) {
            rawQuery.lessThanDoubleProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key)
                    .lessThan(Expression.doubleValue(entry.value.toDouble()))
                expression = expression.and(currentExpression)
            }
        }

        // less than integer
        if (rawQuery.lessThanIntegerProperties?.isNullOrEmpty() == false) {
            rawQuery.lessThanIntegerProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key)
                    .lessThan(Expression.intValue(entry.value.toInt()))
                expression = expression.and(currentExpression)
            }
        }

        // less than long
        if (rawQuery.lessThanLongProperties?.isNullOrEmpty() == false) {
            rawQuery.lessThanLongProperties.forEach { entry ->
                val currentExpression = Expression.property(entry.key)
                    .lessThan(Expression.longValue(entry.value.toLong()))
                expression = expression.and(currentExpression)
            }
        }

        // contains string
        if (rawQuery.containedInStringProperties?.isNullOrEmpty() == false) {
            rawQuery.containedInStringProperties.forEach { entry ->
                val rawValues = entry.value
                // Empty value lists are skipped. Each value adds its own AND, so the array must
                // contain all of the values. With a key name, some element must have that field
                // equal to the value; without one, the array itself must contain the value.
                // Example: ["a","b"] gives ARRAY_CONTAINS(p, "a") AND ARRAY_CONTAINS(p, "b").
                if (rawValues.second.isNullOrEmpty()) {
                    return@forEach
                }
                val finalKeyName = rawValues.first

                rawValues.second.forEach {
                    if (finalKeyName != null) {
                        val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                            .`in`(Expression.property(entry.key))
                            .satisfies(
                                ArrayExpression.variable("OBJECT.$finalKeyName").equalTo(Expression.string(it))
                            )
                        expression = expression.and(currentExpression)
                    } else {
                        val currentExpression = ArrayFunction.contains(Expression.property(entry.key), Expression.string(it))
                        expression = expression.and(currentExpression)
                    }
                }
            }
        }

        // contains double
        if (rawQuery.containedInDoubleProperties?.isNullOrEmpty() == false) {
            rawQuery.containedInDoubleProperties.forEach { entry ->
                val rawValues = entry.value
                if (rawValues.second.isNullOrEmpty()) {
                    return@forEach
                }
                val finalKeyName = rawValues.first

                rawValues.second.forEach {
                    val value: Double = it.toDouble()
                    if (finalKeyName != null) {
                        val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                            .`in`(Expression.property(entry.key))
                            .satisfies(
                                ArrayExpression.variable("OBJECT.$finalKeyName").equalTo(Expression.doubleValue(value))
                            )
                        expression = expression.and(currentExpression)
                    } else {
                        val currentExpression = ArrayFunction.contains(Expression.property(entry.key), Expression.doubleValue(value))
                        expression = expression.and(currentExpression)
                    }
                }
            }
        }

        // contains integer
        if (rawQuery.containedInIntegerProperties?.isNullOrEmpty() == false) {
            rawQuery.containedInIntegerProperties.forEach { entry ->
                val rawValues = entry.value
                if (rawValues.second.isNullOrEmpty()) {
                    return@forEach
                }
                val finalKeyName = rawValues.first

                rawValues.second.forEach {
                    val value: Int = it.toInt()
                    if (finalKeyName != null) {
                        val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                            .`in`(Expression.property(entry.key))
                            .satisfies(
                                ArrayExpression.variable("OBJECT.$finalKeyName").equalTo(Expression.intValue(value))
                            )
                        expression = expression.and(currentExpression)
                    } else {
                        val currentExpression = ArrayFunction.contains(Expression.property(entry.key), Expression.intValue(value))
                        expression = expression.and(currentExpression)
                    }
                }
            }
        }

        // contains long
        if (rawQuery.containedInLongProperties?.isNullOrEmpty() == false) {
            rawQuery.containedInLongProperties.forEach { entry ->
                val rawValues = entry.value
                if (rawValues.second.isNullOrEmpty()) {
                    return@forEach
                }
                val finalKeyName = rawValues.first

                rawValues.second.forEach {
                    val value: Long = it.toLong()
                    if (finalKeyName != null) {
                        val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                            .`in`(Expression.property(entry.key))
                            .satisfies(
                                ArrayExpression.variable("OBJECT.$finalKeyName").equalTo(Expression.longValue(value))
                            )
                        expression = expression.and(currentExpression)
                    } else {
                        val currentExpression = ArrayFunction.contains(Expression.property(entry.key), Expression.longValue(value))
                        expression = expression.and(currentExpression)
                    }
                }
            }
        }

        // doesn't contain string
        if (rawQuery.notContainedInStringProperties?.isNullOrEmpty() == false) {
            rawQuery.notContainedInStringProperties.forEach { entry ->
                val rawValues = entry.value
                if (rawValues.second.isNullOrEmpty()) {
                    return@forEach
                }
                val finalKeyName = rawValues.first

                // Builds one condition over all values at once. The object is excluded when any
                // element, or the named field of any element, is in the list, so it passes only
                // when none of the values occur.
                if (finalKeyName != null) {
                    val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                        .`in`(Expression.property(entry.key))
                        .satisfies(
                            ArrayExpression.variable("OBJECT.$finalKeyName")
                                .`in`(*asStringExpressionsArray(entry.value.second))
                        )

                    expression = expression.and(Expression.negated(currentExpression))
                } else {
                    val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                        .`in`(Expression.property(entry.key))
                        .satisfies(
                            ArrayExpression.variable("OBJECT")
                                .`in`(*asStringExpressionsArray(entry.value.second))
                        )

                    expression = expression.and(Expression.negated(currentExpression))
                }
            }
        }

        // doesn't contain double
        if (rawQuery.notContainedInDoubleProperties?.isNullOrEmpty() == false) {
            rawQuery.notContainedInDoubleProperties.forEach { entry ->
                val rawValues = entry.value
                if (rawValues.second.isNullOrEmpty()) {
                    return@forEach
                }
                val finalKeyName = rawValues.first

                // Numeric values are negated one at a time and ANDed, which gives the same outcome
                // as the string form: the array must hold none of the values.
                rawValues.second.forEach {
                    val value: Double = it.toDouble()
                    if (finalKeyName != null) {
                        val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                            .`in`(Expression.property(entry.key))
                            .satisfies(
                                ArrayExpression.variable("OBJECT.$finalKeyName").equalTo(Expression.doubleValue(value))
                            )

                        expression = expression.and(Expression.negated(currentExpression))
                    } else {
                        val currentExpression = ArrayFunction.contains(Expression.property(entry.key), Expression.doubleValue(value))
                        expression = expression.and(Expression.negated(currentExpression))
                    }
                }
            }
        }

        // doesn't contain integer
        if (rawQuery.notContainedInIntegerProperties?.isNullOrEmpty() == false) {
            rawQuery.notContainedInIntegerProperties.forEach { entry ->
                val rawValues = entry.value
                if (rawValues.second.isNullOrEmpty()) {
                    return@forEach
                }
                val finalKeyName = rawValues.first

                rawValues.second.forEach {
                    val value: Int = it.toInt()
                    if (finalKeyName != null) {
                        val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                            .`in`(Expression.property(entry.key))
                            .satisfies(
                                ArrayExpression.variable("OBJECT.$finalKeyName").equalTo(Expression.intValue(value))
                            )

                        expression = expression.and(Expression.negated(currentExpression))
                    } else {
                        val currentExpression = ArrayFunction.contains(Expression.property(entry.key), Expression.intValue(value))
                        expression = expression.and(Expression.negated(currentExpression))
                    }
                }
            }
        }

        // doesn't contain long
        if (rawQuery.notContainedInLongProperties?.isNullOrEmpty() == false) {
            rawQuery.notContainedInLongProperties.forEach { entry ->
                val rawValues = entry.value
                if (rawValues.second.isNullOrEmpty()) {
                    return@forEach
                }
                val finalKeyName = rawValues.first

                rawValues.second.forEach {
                    val value: Long = it.toLong()
                    if (finalKeyName != null) {
                        val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                            .`in`(Expression.property(entry.key))
                            .satisfies(
                                ArrayExpression.variable("OBJECT.$finalKeyName").equalTo(Expression.longValue(value))
                            )

                        expression = expression.and(Expression.negated(currentExpression))
                    } else {
                        val currentExpression = ArrayFunction.contains(Expression.property(entry.key), Expression.longValue(value))
                        expression = expression.and(Expression.negated(currentExpression))
                    }
                }
            }
        }

        // any contains string
        if (rawQuery.anyContainedInStringProperties?.isNullOrEmpty() == false) {
            rawQuery.anyContainedInStringProperties.forEach { entry ->
                val rawValues = entry.value
                if (rawValues.second.isNullOrEmpty()) {
                    return@forEach
                }
                val finalKeyName = rawValues.first

                // Builds one condition that passes when at least one element, or its named field,
                // equals any listed value. Example: values ["a","b"] match the array ["b","z"].
                if (finalKeyName != null) {
                    val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                        .`in`(Expression.property(entry.key))
                        .satisfies(
                            ArrayExpression.variable("OBJECT.$finalKeyName")
                                .`in`(*asStringExpressionsArray(entry.value.second))
                        )
                    expression = expression.and(currentExpression)
                } else {
                    val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                        .`in`(Expression.property(entry.key))
                        .satisfies(
                            ArrayExpression.variable("OBJECT")
                                .`in`(*asStringExpressionsArray(entry.value.second))
                        )

                    expression = expression.and(currentExpression)
                }
            }
        }

        // any contains double
        if (rawQuery.anyContainedInDoubleProperties?.isNullOrEmpty() == false) {
            rawQuery.anyContainedInDoubleProperties.forEach { entry ->
                val rawValues = entry.value
                if (rawValues.second.isNullOrEmpty()) {
                    return@forEach
                }
                val finalKeyName = rawValues.first

                if (finalKeyName != null) {
                    val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                        .`in`(Expression.property(entry.key))
                        .satisfies(
                            ArrayExpression.variable("OBJECT.$finalKeyName")
                                .`in`(*asDoubleExpressionsArray(entry.value.second))
                        )
                    expression = expression.and(currentExpression)
                } else {
                    val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                        .`in`(Expression.property(entry.key))
                        .satisfies(
                            ArrayExpression.variable("OBJECT")
                                .`in`(*asDoubleExpressionsArray(entry.value.second))
                        )

                    expression = expression.and(currentExpression)
                }
            }
        }

        // any contains integer
        if (rawQuery.anyContainedInIntegerProperties?.isNullOrEmpty() == false) {
            rawQuery.anyContainedInIntegerProperties.forEach { entry ->
                val rawValues = entry.value
                if (rawValues.second.isNullOrEmpty()) {
                    return@forEach
                }
                val finalKeyName = rawValues.first

                if (finalKeyName != null) {
                    val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                        .`in`(Expression.property(entry.key))
                        .satisfies(
                            ArrayExpression.variable("OBJECT.$finalKeyName")
                                .`in`(*asIntegerExpressionsArray(entry.value.second))
                        )
                    expression = expression.and(currentExpression)
                } else {
                    val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                        .`in`(Expression.property(entry.key))
                        .satisfies(
                            ArrayExpression.variable("OBJECT")
                                .`in`(*asIntegerExpressionsArray(entry.value.second))
                        )

                    expression = expression.and(currentExpression)
                }
            }
        }

        // any contains long
        if (rawQuery.anyContainedInLongProperties?.isNullOrEmpty() == false) {
            rawQuery.anyContainedInLongProperties.forEach { entry ->
                val rawValues = entry.value
                if (rawValues.second.isNullOrEmpty()) {
                    return@forEach
                }
                val finalKeyName = rawValues.first

                if (finalKeyName != null) {
                    val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                        .`in`(Expression.property(entry.key))
                        .satisfies(
                            ArrayExpression.variable("OBJECT.$finalKeyName")
                                .`in`(*asLongExpressionsArray(entry.value.second))
                        )
                    expression = expression.and(currentExpression)
                } else {
                    val currentExpression = ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                        .`in`(Expression.property(entry.key))
                        .satisfies(
                            ArrayExpression.variable("OBJECT")
                                .`in`(*asLongExpressionsArray(entry.value.second))
                        )

                    expression = expression.and(currentExpression)
                }
            }
        }

        return expression
    }

    /**
     * Moves each "sync_data_image" document into a blob keyed by its backendId and imagesKey,
     * reusing the existing file through dataUri rather than copying bytes. It then purges all of
     * the old image documents. Each blob gets empty metadata and a fresh ISO-8601 timestamp.
     * Returns true when there is nothing to migrate and false when the query fails.
     */
    internal fun migrateOfflineImagesToBlobs(imagesKey: String): Boolean {
        // Collect the offline images first, then move them to blobs and remove the old entries
        val collection = database.defaultCollection ?: return false

        val whereExpression = Expression.property("type").equalTo(Expression.string("sync_data_image"))

        val query = select(
            "backendId",
            "parentId",
            "dataUri",
        )
            .from(DataSource.collection(collection))
            .where(whereExpression)

        try {
            val list = mutableListOf<Triple<String, String, String>>()
            query.execute().allResults().forEach {
                // return@forEach inside the Triple constructor skips a row missing backendId,
                // parentId or dataUri before anything is added.
                Triple(
                    it.getString("backendId") ?: return@forEach,
                    it.getString("parentId") ?: return@forEach,
                    it.getString("dataUri") ?: return@forEach
                ).let {
                    list.add(it)
                }
            }

            if (list.isEmpty()) {
                return true
            }

            // The blob writes run in one batch, and inBatch catches exceptions itself. The cleanup
            // below therefore runs after the batch either way.
            inBatch(UnitOfWork<CouchbaseLiteException> {
                list.forEach {
                    addBlobForMigratedOfflineImage(
                        it.first,
                        imagesKey,
                        it.second,
                        objectMapper.createObjectNode(),
                        it.third
                    )
                }
            })

            // Remove old image stuff
            cleanupMigratedOfflineImages()

            return true
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Purges all "sync_data_image" documents in one batch, by id. Their files are not deleted
     * here, since the new blobs reference them through dataUri.
     */
    private fun cleanupMigratedOfflineImages() {
        val collection = database.defaultCollection ?: return

        val whereExpression = Expression.property("type").equalTo(Expression.string("sync_data_image"))

        val query = QueryBuilder.select(SelectResult.expression(Meta.id))
            .from(DataSource.collection(collection))
            .where(whereExpression)

        try {
            val results = query.execute().allResults()
            inBatch(UnitOfWork<CouchbaseLiteException> {
                results.forEach { delete(it.getString(0) ?: return@forEach) }
            })
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the composite id "<backendId>_<key>"; for example, ("17", "avatar") gives
     * "17_avatar". addBlob, getBlob, deleteBlob and the migration all use it, so they agree on the
     * document id.
     */
    private fun createBlobId(backendId: String, key: String) = "${backendId}_$key"

    /**
     * Same as addBlob, but it takes an existing dataUri instead of a stream, so no file is
     * written. Because recreate is true, a blob already stored under the same id is replaced.
     */
    private fun addBlobForMigratedOfflineImage(
        id: String,
        key: String,
        parentId: String,
        metadata: ObjectNode,
        dataUri: String
    ): Boolean {
        val blobId = createBlobId(id, key)
        val document = createDocument(blobId, "sync_data_blob", true) ?: return false

        document.setString("localId", blobId)
        document.setString("backendId", blobId)
        document.setString("parentId", parentId)
        document.setString("key", key)
        set("metadata", metadata, document)
        document.setString("dataUri", dataUri)
        document.setString("timestamp", TimestampUtils.iso8601Timestamp())
        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    /**
     * Turns the ids into an array so they can be spread into the vararg `in` expressions.
     */
    private fun asStringExpressionsArray(items: Collection<String>): Array<Expression> {
        return items.map { Expression.string(it) }.toTypedArray()
    }

    private fun asDoubleExpressionsArray(items: Collection<Double>): Array<Expression> {
        return items.map { Expression.doubleValue(it) }.toTypedArray()
    }

    private fun asIntegerExpressionsArray(items: Collection<Int>): Array<Expression> {
        return items.map { Expression.intValue(it) }.toTypedArray()
    }

    private fun asLongExpressionsArray(items: Collection<Long>): Array<Expression> {
        return items.map { Expression.longValue(it) }.toTypedArray()
    }

    /**
     * Holds the document ids of the single-record documents, which are also used as their "type"
     * values, and the media directory name.
     */
    companion object {
        /**
         * Subdirectory of context.filesDir that holds media and blob data files.
         */
        private const val DIRECTORY_LOCAL_MEDIA = "local_media"

        /**
         * Id of the document holding settings and timestamps as top-level properties.
         */
        private const val SETTINGS_ID = "settings"
        /**
         * Id of the document holding key-value pairs as string properties.
         */
        private const val KV_CACHE_ID = "kv_cache"
        /**
         * Id of the cache document mapping updated ids to the millis they were added.
         */
        private const val KT_CACHE_UPDATED_IDS_ID = "kt_cache"
        /**
         * Id of the cache document mapping locally deleted ids to the millis they were added.
         */
        private const val KT_CACHE_LOCAL_DELETED_IDS_ID = "kt_cache_local_deleted_ids"

        /**
         * Id of the queue document, and also the name of the property inside it that holds the
         * serialised queue.
         */
        private const val FIFO_QUEUE_ID = "fifo_queue"
    }
}
