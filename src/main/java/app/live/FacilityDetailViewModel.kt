/*
 * Holds a facility being edited, loaded from the facilities and foreign facilities repositories,
 * and reloads on sync resets and on update or delete broadcasts. Alongside the facility it keeps a
 * set of documents. putDocument and removeDocument change that set and pass a rebuilt facility to
 * saveAndSet, and addDocument goes through putDocument. Every document method needs a loaded value
 * and returns false when it is null.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import app.extensions.observeForeverOnce
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * With an id there are six filters: the two reset actions, plus update and delete for that id in
 * both facility types. Without an id there are four: the two resets, plus update and delete for
 * any facility id.
 */
class FacilityDetailViewModel(application: Application, ooiId: String?, initialArgs: Bundle?) :
      OoiEditLiveData<Facility>(
            application,
            RepositoryManager.instance(application).getFacilities(),
            RepositoryManager.instance(application).getForeignFacilities(),
            ooiId, initialArgs,
            arrayOf(
                  IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                  IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET")
            ) +
                  (if (ooiId != null)
                     arrayOf(
                           Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, ooiId),
                           Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, ooiId),
                           Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId),
                           Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId)
                     )
                  else
                     arrayOf(
                           Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*"),
                           Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, "*")

                     )
                  )
      ) {

   /**
    * Custom storage for documents put into or removed from the current [Facility].
    */
   val documents = mutableSetOf<Document>()

   /**
    * Add a document to the current data from the uri.
    */
   fun addDocument(
         document: Document
   ): Boolean {
      val data = value

      getOax().configuration.logger.d(FacilityDetailViewModel::class.java.simpleName, "addDocument() called")

      return if (data != null) {
         val documentsRepository = RepositoryManager.instance(getApplication()).getDocuments()
         // The title lookup runs asynchronously, so the document is stored after this method has
         // already returned true; a null result falls back to the given document.
         documentsRepository.applyTitleFromLocalUri(document).async { resultItem: Document? ->
            val newDocument: Document = resultItem ?: document

            putDocument(newDocument)

            // The document is put a second time with meta built from the user profile, and this
            // replaces the first copy in the set; with no user only the first copy remains.
            UserProfileLoader.getInstance(getApplication()).observeForeverOnce { user ->
               user?.let {
                  putDocument(newDocument.newBuilder()
                        .meta(buildMeta(newDocument.type, newDocument.meta, it))
                        .build()
                  )
               }
            }
         }
         true
      } else {
         getOax().configuration.logger.d(FacilityDetailViewModel::class.java.simpleName, "data is null")
         false
      }
   }

   /**
    * Removes a document from the documents set and updates the underlying data.
    */
   fun removeDocument(document: Document): Boolean {
      val data = value
      return if (data != null) {
         documents.remove(document)
         saveAndSet(data.newBuilder().removeDocument(document).build())
         true
      } else {
         false
      }
   }

   /**
    * Puts a document into the documents set and updates the underlying data.
    */
   fun putDocument(document: Document): Boolean {
      val data = value
      return if (data != null) {
         // replaces an equal document that is already in the set
         documents.remove(document)
         // MutableSet.add keeps an existing equal element, so the remove before it is what lets
         // this newer instance take its place.
         documents.add(document)

         saveAndSet(data.newBuilder().addDocument(document, true).build())
         true
      } else {
         false
      }
   }

   /**
    * Returns a new document instance from the given resource uri
    */
   fun newDocumentItem(uri: String): Document? {
      // Returns null when no facility is loaded or it has no id. Otherwise the new item is created
      // with the facility id as parent_id and the uri as document_uri.
      return value?.id?.let { parentId ->
         (RepositoryManager.instance(getApplication()).getDocuments().newItem(Bundle().apply {
            putString("parent_id", parentId)
            putString("document_uri", uri)
         }))
      }
   }

   override fun applyChanges(data: Facility, block: (OoiDetailedBuilder<*, *>) -> Unit): Facility {
      return data.newBuilder().also(block).build()
   }

   /**
    * Returns a copy of the documents.
    */
   fun getDocumentsCopy(): Set<Document> {
      // A snapshot, so later puts and removes do not change what the caller holds.
      return documents.toSet()
   }

}
