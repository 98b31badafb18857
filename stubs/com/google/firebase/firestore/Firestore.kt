// Small working replacement of the Cloud Firestore client and server, which no registry here
// serves: the collection NAME is the JSON array of documents in <firestore.dir>/NAME.json on this
// machine. An unset or missing folder, or a file that is not valid JSON, fails the query as an
// unreachable server does; a missing file is an empty collection.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String) = CollectionReference(collectionPath)

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseFirestore()
    }
}

class CollectionReference(private val path: String) {
    fun get(): Task<QuerySnapshot> = try {
        val dir = File(System.getProperty("firestore.dir") ?: throw IOException("firestore.dir is not set"))
        if (!dir.isDirectory) throw IOException("$dir is unreachable")
        val file = File(dir, "$path.json")
        val array = if (file.exists()) JSONArray(file.readText()) else JSONArray()
        // Returns an already completed task; the real query completes later.
        Tasks.forResult(QuerySnapshot((0 until array.length()).map { QueryDocumentSnapshot(array.getJSONObject(it)) }))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class QuerySnapshot(documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> by documents

class QueryDocumentSnapshot(private val data: JSONObject) {
    /** Makes the class through its no-argument constructor and sets each field through its setter. */
    fun <T> toObject(valueType: Class<T>): T {
        val value = valueType.getDeclaredConstructor().newInstance()
        for (field in data.keys()) {
            val setter = "set" + field.replaceFirstChar { it.uppercaseChar() }
            valueType.methods.firstOrNull { it.name == setter && it.parameterCount == 1 }?.invoke(value, data.get(field))
        }
        return value
    }
}
